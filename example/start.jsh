// Starts the stand-in server, loads LifestealEssentials from its jar's plugin.yml and joins an operator.
// The prompt stays open: alice.chat("/setspawn"), alice.chat("/spawn"), server.tick(100), alice.getMessages(), ...
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;

var server = new CraftServer(new java.io.File("run"));
var plugin = server.loadPlugin();
CraftPlayer alice = server.join("Alice");
alice.setOp(true);
System.out.println(plugin.getName() + " enabled: " + plugin.isEnabled() + "; Alice joined. Try alice.chat(\"/bal\"), server.tick(20), alice.getMessages()");
