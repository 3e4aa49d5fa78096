package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;

/** Stand-in for Brigadier's ArgumentType: reads its value from the reader's cursor on. */
public interface ArgumentType<T> {
    T parse(StringReader reader);
}
