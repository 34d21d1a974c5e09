// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: a player argument given by name or as @s.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {
    }

    public static EntityArgument m_91466_() { // player
        return new EntityArgument();
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException { // getPlayer
        String target = context.getArgument(name, String.class);
        if (target.equals("@s")) {
            return context.getSource().m_81375_();
        }
        ServerPlayer player = context.getSource().m_81377_().m_6846_().m_11255_(target);
        if (player == null) {
            throw new CommandSyntaxException("No player was found");
        }
        return player;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        // Only @s and plain names parse here; Minecraft also takes the other selectors, their
        // options and UUIDs.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead() || reader.peek() != 's') {
                throw new CommandSyntaxException("Only the @s selector is understood here");
            }
            reader.skip();
            return "@s";
        }
        return reader.readUnquotedString();
    }
}
