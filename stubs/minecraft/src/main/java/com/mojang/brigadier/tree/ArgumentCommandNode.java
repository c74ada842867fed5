// Stand-in for brigadier's ArgumentCommandNode: parses a word with its argument type.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command) {
        super(name, command);
        this.type = type;
    }

    /**
     * Stores the bare value; brigadier stores a ParsedArgument with its range.
     */
    @Override
    public boolean parse(String word, Map<String, Object> args) throws CommandSyntaxException {
        args.put(getName(), type.parse(word));
        return true;
    }
}
