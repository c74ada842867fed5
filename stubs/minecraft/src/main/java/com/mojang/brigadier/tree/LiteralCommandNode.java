// Stand-in for brigadier's LiteralCommandNode: matches its own word (case-sensitive).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.Map;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command) { super(literal, command); }

    @Override
    public boolean parse(String word, Map<String, Object> args) { return word.equals(getName()); }
}
