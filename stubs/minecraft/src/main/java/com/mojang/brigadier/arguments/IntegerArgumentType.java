// Stand-in for brigadier's IntegerArgumentType: an integer not below a minimum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;

    private IntegerArgumentType(int minimum) { this.minimum = minimum; }

    public static IntegerArgumentType integer(int min) { return new IntegerArgumentType(min); }

    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, Integer.class); }

    /**
     * Takes one whole word; brigadier's parse reads from a StringReader instead.
     */
    @Override
    public Integer parse(String word) throws CommandSyntaxException {
        int v;
        try {
            v = Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + word + "'");
        }
        if (v < minimum) throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + v);
        return v;
    }
}
