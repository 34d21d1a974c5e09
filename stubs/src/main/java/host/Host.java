// The stand-in host: plays Forge's mod loader, the Minecraft server and one client per player, so the mod can be started and driven from a console or from tests.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.sighs.apricityui.ApricityUI;
import com.sighs.apricityui.instance.ApricityContainerScreen;
import dev.ftb.mods.ftblibrary.sidebar.SidebarGroupGuiButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;

public final class Host {
    private static final Logger LOGGER = LoggerFactory.getLogger(Host.class);
    private static final IEventBus FORGE_BUS = MinecraftForge.EVENT_BUS;

    // Loaded once per JVM, like a game start.
    private static final List<Path> modRoots = new ArrayList<>();
    private static final List<IModInfo> modInfos = new ArrayList<>();
    private static final List<KeyMapping> keyMappings = new ArrayList<>();
    private static final List<IGuiOverlay> overlays = new ArrayList<>();
    private static boolean modLoaded;
    private static Host current;

    private static final class Client {
        final String name;
        final UUID id;
        final Minecraft minecraft = new Minecraft();
        final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        final List<KeyMapping> pressed = new ArrayList<>();
        Screen shownScreen;

        Client(String name, UUID id) {
            this.name = name;
            this.id = id;
        }
    }

    private final Path gameDir;
    private MinecraftServer server;
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private Client actor;
    private List<Entity> listed = List.of();
    private double mouseX, mouseY;
    private final StringBuilder out = new StringBuilder();
    // Client-to-server messages wait until the client's current work (a click, a tick) is done, as over a connection,
    // so a reply never lands before the client finishes (e.g. closes the screen it sent from).
    private final List<Runnable> sentToServer = new ArrayList<>();
    private int serving;

    private Host(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    // ---- Start ----

    /** Loads the mod (once per JVM) and starts a server in gameDir; extraMods count as loaded (apricityui, ftbquests, ftblibrary, gamestages). */
    public static synchronized Host start(Path gameDir, String... extraMods) {
        if (current != null && current.server != null) current.stop();
        FMLPaths.setGameDir(gameDir);
        List<IModInfo> mods = new ArrayList<>();
        if (!modLoaded) readModsToml();
        mods.addAll(modInfos);
        mods.add(IModInfo.of("minecraft", "Minecraft"));
        mods.add(IModInfo.of("forge", "Forge"));
        for (String extra : extraMods) if (!extra.isBlank()) mods.add(IModInfo.of(extra.strip(), extra.strip()));
        ModList.get().setMods(mods);
        if (!modLoaded) {
            loadMods();
            modLoaded = true;
        } else {
            ModLoadingContext.get().getConfigs().forEach(ModConfig::load); // from the new game folder
        }
        current = new Host(gameDir);
        current.startServer();
        return current;
    }

    private static void readModsToml() {
        try {
            for (URL url : Collections.list(Host.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                Path toml = path(url.toURI());
                modRoots.add(toml.getParent().getParent());
                try (Reader reader = Files.newBufferedReader(toml)) {
                    List<Config> mods = new TomlParser().parse(reader).get("mods");
                    for (Config mod : mods) modInfos.add(IModInfo.of(mod.get("modId"), mod.getOrElse("displayName", (String) mod.get("modId"))));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read META-INF/mods.toml", e);
        }
        if (modInfos.isEmpty()) throw new IllegalStateException("No META-INF/mods.toml on the classpath");
    }

    private static Path path(URI uri) throws IOException {
        if (!"jar".equals(uri.getScheme())) return Path.of(uri);
        try {
            FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException ignored) {
            // opened before
        }
        return Path.of(uri);
    }

    private static void loadMods() {
        BuiltInRegistries.bootstrap();
        FMLEnvironment.dist = Dist.CLIENT;
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        List<Class<?>> classes = modClasses();
        try {
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && modInfos.stream().anyMatch(info -> info.getModId().equals(mod.value()))) {
                    type.getDeclaredConstructor().newInstance();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to construct the mod", e.getCause() != null ? e.getCause() : e);
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(FMLEnvironment.dist)) subscriber.bus().bus().register(type);
        }
        // Blocks before items (block items look their block up), then the rest.
        for (ResourceKey<?> key : List.of(Registries.f_256747_, Registries.ITEM, Registries.ENTITY_TYPE, Registries.MOB_EFFECT,
                Registries.SOUND_EVENT, Registries.f_256783_)) {
            @SuppressWarnings("unchecked")
            ResourceKey<? extends net.minecraft.core.Registry<?>> registryKey = (ResourceKey<? extends net.minecraft.core.Registry<?>>) key;
            // Only these six registries get a RegisterEvent here, while Forge posts one for every
            // registry, so whatever a mod registers in any other registry never reaches a registry
            // in this host.
            modBus.post(new RegisterEvent(registryKey, BuiltInRegistries.registry(key)));
        }
        ModLoadingContext.get().getConfigs().forEach(ModConfig::load);
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        // Client start.
        modBus.post(new RegisterKeyMappingsEvent(keyMappings));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        RegisterGuiOverlaysEvent overlayEvent = new RegisterGuiOverlaysEvent();
        modBus.post(overlayEvent);
        overlays.addAll(overlayEvent.getOverlays());
        modBus.post(new RegisterShadersEvent());
        CreativeModeTabs.contentsHook = key -> {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(key);
            modBus.post(event);
            return event.getEntries();
        };
        CreativeModeTabs.m_269226_(null, false, null);
        // Where Forge patches Minecraft to post its events.
        LivingEntity.attackHook = (entity, source, amount) -> FORGE_BUS.post(new LivingAttackEvent(entity, source, amount));
        LivingEntity.deathHook = (entity, source) -> FORGE_BUS.post(new LivingDeathEvent(entity, source));
        BlockItem.placeHook = (player, level, pos, replaced) ->
                FORGE_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, level.m_8055_(pos), replaced, player));
        ServerPlayer.changedDimensionHook = (player, from) ->
                FORGE_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, player.m_9236_().m_46472_()));
        // FTB Library puts its sidebar on every screen while it is in the mod list.
        FORGE_BUS.addListener((ScreenEvent.Init.Post event) -> {
            if (ModList.get().isLoaded("ftblibrary")) SidebarGroupGuiButton.addToScreen(event);
        });
        ApricityUI.onClient = (player, work) -> {
            Client client = current.clientOf(player);
            if (client != null) current.serve(client, work);
        };
        SimpleChannel.router = new SimpleChannel.Router() {
            public void toClient(ServerPlayer player, Object message, Runnable delivery) {
                Client client = current.clientOf(player);
                // Server-to-client messages run at once on this thread as the receiving client,
                // while the game hands them to the client's own thread after they cross the
                // connection.
                if (client != null) current.serve(client, delivery);
            }

            public void toServer(Object message, java.util.function.Consumer<ServerPlayer> delivery) {
                Minecraft minecraft = Minecraft.m_91087_();
                for (Client client : current.clients.values()) {
                    if (client.minecraft == minecraft) current.sentToServer.add(() -> delivery.accept(current.player(client)));
                }
                // Client-to-server messages reach the server's handler on this same thread: at
                // once when no client work is running, else when that work ends. The game queues
                // them on the server thread after they cross the connection.
                if (current.serving == 0) current.deliverToServer();
            }
        };
    }

    /** Every class under the mods' roots, loaded without initialising. */
    private static List<Class<?>> modClasses() {
        List<Class<?>> classes = new ArrayList<>();
        for (Path root : modRoots) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.');
                    name = name.substring(0, name.length() - ".class".length());
                    if (name.endsWith("module-info")) continue;
                    classes.add(Class.forName(name, false, Host.class.getClassLoader()));
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Unable to scan mod classes in " + root, e);
            }
        }
        return classes;
    }

    private void startServer() {
        server = new MinecraftServer(gameDir);
        FORGE_BUS.post(new ServerAboutToStartEvent(server));
        ServerLevel overworld = new ServerLevel(server, Level.f_46428_, flatOverworld());
        // -Dhq.villages=X,Z;X,Z...: world generation starts a plains village in each of these overworld chunks.
        for (String chunk : System.getProperty("hq.villages", "").split(";")) {
            if (chunk.isBlank()) continue;
            String[] xz = chunk.split(",");
            overworld.structureState().plan(new ChunkPos(Integer.parseInt(xz[0].strip()), Integer.parseInt(xz[1].strip())),
                    BuiltInRegistries.STRUCTURE.get(new ResourceLocation("minecraft", "village_plains")));
        }
        server.addLevel(overworld);
        Map<ResourceLocation, JsonObject> dimensions = new LinkedHashMap<>();
        for (Path root : modRoots) readDimensions(root.resolve("data"), dimensions);
        Path datapacks = server.m_129843_(LevelResource.f_78180_);
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> packs = Files.list(datapacks)) {
                packs.sorted().forEach(pack -> readDimensions(pack.resolve("data"), dimensions));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        dimensions.forEach((id, json) -> {
            // The overworld is always the flat one built above. In the game, a datapack's
            // overworld dimension file replaces the default generator, but here such a file is
            // skipped.
            if (id.equals(Level.f_46428_.m_135782_())) return;
            JsonObject generator = json.getAsJsonObject("generator");
            Codec<? extends ChunkGenerator> codec = BuiltInRegistries.CHUNK_GENERATOR.get(new ResourceLocation(generator.get("type").getAsString()));
            if (codec == null) {
                LOGGER.warn("Dimension {}: unknown generator type {}", id, generator.get("type"));
                return;
            }
            server.addLevel(new ServerLevel(server, ResourceKey.m_135785_(Registries.f_256858_, id), codec.decode(generator)));
        });
        FORGE_BUS.post(new RegisterCommandsEvent(server.m_129892_().getDispatcher()));
        FORGE_BUS.post(new ServerStartedEvent(server));
    }

    /** Bedrock at the bottom, stone, three dirt, grass at y 63; plains. */
    private static ChunkGenerator flatOverworld() {
        List<BlockState> layers = new ArrayList<>();
        layers.add(Blocks.BEDROCK.m_49966_());
        for (int y = -63; y < 60; y++) layers.add(Blocks.f_50069_.m_49966_());
        for (int y = 60; y < 63; y++) layers.add(Blocks.f_50493_.m_49966_());
        layers.add(Blocks.f_50440_.m_49966_());
        return new FlatLevelSource("minecraft:plains", layers);
    }

    /** data/<namespace>/dimension/<path>.json under dataDir; later finds replace earlier ones. */
    private static void readDimensions(Path dataDir, Map<ResourceLocation, JsonObject> into) {
        if (!Files.isDirectory(dataDir)) return;
        try (Stream<Path> files = Files.walk(dataDir)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json")).sorted()::iterator) {
                Path relative = dataDir.relativize(file);
                if (relative.getNameCount() < 3 || !relative.getName(1).toString().equals("dimension")) continue;
                String path = relative.subpath(2, relative.getNameCount()).toString().replace('\\', '/');
                ResourceLocation id = new ResourceLocation(relative.getName(0).toString(), path.substring(0, path.length() - ".json".length()));
                into.put(id, JsonParser.parseString(Files.readString(file)).getAsJsonObject());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- Test API ----

    public MinecraftServer server() {
        return server;
    }

    /** The logged-in player of that name, or null. */
    public ServerPlayer player(String name) {
        Client client = clients.get(name.toLowerCase(Locale.ROOT));
        return client == null ? null : player(client);
    }

    /** That player's client, or null. */
    public Minecraft client(String name) {
        Client client = clients.get(name.toLowerCase(Locale.ROOT));
        return client == null ? null : client.minecraft;
    }

    /** Runs console lines one after another and returns what they printed. */
    public synchronized String run(String... lines) {
        out.setLength(0);
        current = this;
        for (String line : lines) {
            try {
                verb(line.strip());
            } catch (RuntimeException e) {
                LOGGER.error("'{}' failed", line, e);
                println("error: " + e);
            }
            if (server != null) afterStep();
        }
        return out.toString();
    }

    /** Stops the server: ServerStopping, players logged out and saved, levels saved. */
    public void stop() {
        if (server == null) return;
        FORGE_BUS.post(new ServerStoppingEvent(server));
        // A stopping server first saves every player as it stands, then drops the connections (the logout events, no second save).
        for (Client client : clients.values()) savePlayer(player(client));
        for (Client client : new ArrayList<>(clients.values())) logout(client, false);
        server.m_129885_(false, true, false);
        server = null;
    }

    // ---- Console ----

    public static void main(String[] args) throws IOException {
        String mods = System.getProperty("hq.mods", "");
        Host host = start(Path.of(System.getProperty("hq.dir", "run")), mods.split(","));
        System.out.println("Host ready: game folder " + host.gameDir + ", mods " + ModList.get().getMods().stream().map(IModInfo::getModId).toList());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.strip().startsWith("#")) continue;
            System.out.println("> " + line.strip());
            System.out.print(host.run(line));
            System.out.flush();
            if (line.strip().equals("quit")) return;
        }
        System.out.print(host.run("quit"));
    }

    private void println(String line) {
        out.append(line).append('\n');
    }

    private void verb(String line) {
        if (line.isEmpty()) return;
        if (line.equals("quit")) {
            stop();
            println("stopped");
            return;
        }
        if (server == null) throw new IllegalStateException("the server is stopped");
        if (line.startsWith("/")) {
            command(actor(), line.substring(1));
            return;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "login" -> login(a[1], a.length > 2 && a[2].equals("op"));
            case "logout" -> logout(client(a, 1), true);
            case "as" -> {
                actor = client(a, 1);
                println("acting as " + actor.name);
            }
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) tick();
                println("ticked " + n + " (server tick " + server.m_129921_() + ")");
            }
            case "tp" -> tp(a);
            case "look" -> {
                ServerPlayer p = player(actor());
                p.m_146922_(Float.parseFloat(a[1]));
                p.setXRot(Float.parseFloat(a[2]));
            }
            case "sneak" -> player(actor()).setShiftKeyDown(a[1].equals("on"));
            case "slot" -> {
                Inventory inventory = player(actor()).m_150109_();
                inventory.f_35977_ = Math.max(0, Math.min(8, Integer.parseInt(a[1])));
                println("slot " + inventory.f_35977_ + ": " + inventory.getSelected());
            }
            case "give" -> give(a);
            case "inv" -> inventory();
            case "place" -> place(a);
            case "break" -> breakBlock(pos(a, 1));
            case "use" -> use(a);
            case "entities" -> entities(a.length > 1 ? Double.parseDouble(a[1]) : 32.0D);
            case "interact" -> {
                Entity entity = entity(a[1]);
                // The entity's own interact is called directly, so Forge's
                // PlayerInteractEvent.EntityInteract, which the game posts first and which may
                // cancel the interaction, is never posted here.
                println("interact " + describe(entity) + ": " + entity.m_6096_(player(actor()), InteractionHand.MAIN_HAND));
            }
            case "kill" -> kill(entity(a[1]));
            case "die" -> {
                player(actor()).die(new DamageSource(DamageTypes.GENERIC_KILL, null));
                if (player(actor()).m_6084_()) println("death cancelled");
            }
            case "explode" -> explode(pos(a, 1), Double.parseDouble(a[4]));
            case "screen" -> serve(actor(), () -> printScreen(actor()));
            case "click" -> click(line.substring("click".length()).strip());
            case "type" -> typeText(line.substring("type".length()).replaceFirst("^ ", ""));
            case "key" -> key(a[1]);
            case "scroll" -> serve(actor(), () -> screen(actor()).m_6050_(mouseX, mouseY, Double.parseDouble(a[1])));
            case "restart" -> {
                stop();
                clients.clear();
                actor = null;
                startServer();
                println("restarted");
            }
            default -> println("unknown verb: " + a[0]);
        }
    }

    // ---- Players and clients ----

    private Client actor() {
        if (actor == null) throw new IllegalStateException("no player: login NAME first");
        return actor;
    }

    private Client client(String[] a, int index) {
        Client client = clients.get(a[index].toLowerCase(Locale.ROOT));
        if (client == null) throw new IllegalArgumentException(a[index] + " is not logged in");
        return client;
    }

    private ServerPlayer player(Client client) {
        return server == null ? null : server.m_6846_().m_11259_(client.id);
    }

    private Client clientOf(ServerPlayer player) {
        for (Client client : clients.values()) if (client.id.equals(player.m_20148_())) return client;
        return null;
    }

    /** Runs work as that client: it is Minecraft.m_91087_() meanwhile, with its player and level up to date. */
    private void serve(Client client, Runnable work) {
        Minecraft previous = Minecraft.m_91087_();
        ServerPlayer player = player(client);
        client.minecraft.f_91074_ = player;
        client.minecraft.f_91073_ = player == null ? null : player.m_9236_();
        Minecraft.setInstance(client.minecraft);
        serving++;
        try {
            work.run();
        } finally {
            Minecraft.setInstance(previous);
            serving--;
        }
        if (serving == 0) deliverToServer();
    }

    /** The server handles what the clients sent, in order; what its handlers make the clients send waits for this loop. */
    private void deliverToServer() {
        serving++;
        try {
            while (!sentToServer.isEmpty()) sentToServer.remove(0).run();
        } finally {
            serving--;
        }
    }

    private Path playerFile(UUID id) {
        return server.m_129843_(LevelResource.f_78182_).resolve("playerdata").resolve(id + ".dat");
    }

    private void login(String name, boolean op) {
        if (clients.containsKey(name.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException(name + " is already logged in");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        ServerPlayer player = new ServerPlayer(server, overworld, new GameProfile(id, name));
        ServerLevel level = overworld;
        try {
            Path file = playerFile(id);
            if (Files.isRegularFile(file)) {
                CompoundTag tag = NbtIo.m_128937_(file.toFile());
                player.m_20258_(tag);
                ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
                ServerLevel saved = dimension == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
                if (saved != null) level = saved;
            } else {
                // A first login lands at the centre of block 0,0, on top of the highest
                // motion-blocking block. A real server puts a new player at the world spawn,
                // spread out by the spawnRadius game rule.
                player.m_7678_(0.5D, overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5D, 0.0F, 0.0F);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        player.permissionLevel = op ? 4 : 0;
        level.m_7967_(player);
        server.m_6846_().add(player);
        Client client = new Client(name, id);
        clients.put(name.toLowerCase(Locale.ROOT), client);
        actor = client;
        serve(client, () -> FORGE_BUS.post(new RegisterClientCommandsEvent(client.commands)));
        FORGE_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // Where the player stands once logged in (a login handler may have moved it).
        println("[login] " + name + (op ? " (op)" : "") + " in " + where(player(client)));
    }

    private void logout(Client client, boolean save) {
        ServerPlayer player = player(client);
        flush();
        FORGE_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        if (save) savePlayer(player);
        player.m_9236_().removeEntity(player);
        server.m_6846_().remove(player);
        clients.remove(client.name.toLowerCase(Locale.ROOT));
        if (actor == client) actor = clients.values().stream().findFirst().orElse(null);
        println("[logout] " + client.name);
    }

    private void savePlayer(ServerPlayer player) {
        try {
            Path file = playerFile(player.m_20148_());
            Files.createDirectories(file.getParent());
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A dead player drops its inventory and comes back at its respawn point (or the spawn) as a new player object. */
    private void respawn(Client client, ServerPlayer old) {
        println("[death] " + client.name + " died in " + where(old));
        Inventory inventory = old.m_150109_();
        // Every slot is dropped, whatever the keepInventory game rule says, and vanishing-cursed
        // items drop too. The game keeps the inventory under that rule and destroys items with
        // Curse of Vanishing.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            old.m_36176_(inventory.m_8020_(i), false);
            inventory.m_6836_(i, ItemStack.f_41583_);
        }
        ServerLevel level = server.m_129880_(Level.f_46428_);
        Vec3 at = new Vec3(0.5D, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5D);
        BlockPos respawn = old.m_8961_();
        ServerLevel respawnLevel = respawn == null ? null : server.m_129880_(old.m_8963_());
        // The stored respawn point is used as it stands. The game first checks that the bed or
        // respawn anchor there still exists and can be used, and falls back to the world spawn
        // when it cannot.
        if (respawnLevel != null) {
            level = respawnLevel;
            at = new Vec3(respawn.m_123341_() + 0.5D, respawn.m_123342_(), respawn.m_123343_() + 0.5D);
        }
        old.m_9236_().removeEntity(old);
        old.m_146870_();
        server.m_6846_().remove(old);
        ServerPlayer player = new ServerPlayer(server, level, old.m_36316_());
        player.permissionLevel = old.permissionLevel;
        player.language = old.language;
        player.m_143403_(old.f_8941_.m_9290_());
        player.m_9158_(old.m_8963_(), respawn, old.m_8962_(), old.m_8964_(), false);
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, respawn == null ? 0.0F : old.m_8962_(), 0.0F);
        level.m_7967_(player);
        server.m_6846_().add(player);
        FORGE_BUS.post(new PlayerEvent.Clone(player, old, true));
        FORGE_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        println("[respawn] " + client.name + " in " + where(player));
    }

    // ---- Ticks ----

    private void tick() {
        FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.tick();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                // Forge posts LivingTickEvent from inside each entity's own tick, before it moves,
                // and a cancelled event skips that tick. Here it comes after the whole server
                // tick, once per living entity, and cancelling it changes nothing.
                if (entity instanceof LivingEntity living && living.m_6084_()) FORGE_BUS.post(new LivingEvent.LivingTickEvent(living));
                // 64 blocks below the level's bottom the void hurts every tick.
                if (entity instanceof LivingEntity living && living.m_6084_() && living.m_20186_() < level.m_141937_() - 64) {
                    living.m_6469_(new DamageSource(DamageTypes.f_268724_, null), 4.0F);
                }
            }
        }
        FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        for (Client client : new ArrayList<>(clients.values())) {
            serve(client, () -> {
                FORGE_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                client.pressed.forEach(KeyMapping::click);
                client.pressed.clear();
                FORGE_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
                client.minecraft.m_91106_().tick();
                // A client draws a frame (at least) every tick; what is drawn animates by the frame and the clock.
                frame(client);
            });
        }
        // Util's clock moves only here, 50 ms per tick (20 ticks a second), so anything timed by
        // it follows ticks rather than the wall clock the game reads.
        Util.advanceClock(50L);
        respawnDead();
    }

    private void respawnDead() {
        for (Client client : new ArrayList<>(clients.values())) {
            ServerPlayer player = player(client);
            if (player != null && player.m_21223_() <= 0.0F) {
                flush();
                respawn(client, player);
            }
        }
    }

    /** After every line: dead players respawn, then what each player's client shows is printed. */
    private void afterStep() {
        respawnDead();
        flush();
    }

    private void flush() {
        for (Client client : clients.values()) {
            String who = client == actor ? "" : client.name + " ";
            ServerPlayer player = player(client);
            if (player != null) {
                for (ServerPlayer.ClientMessage message : player.messages) {
                    println(who + (message.actionBar() ? "[actionbar] " : "[chat] ") + message.text().getString());
                }
                player.messages.clear();
            }
            Screen screen = client.minecraft.f_91080_;
            if (screen != client.shownScreen) {
                client.shownScreen = screen;
                println(who + "[screen] " + (screen == null ? "closed" : title(screen)));
            }
        }
    }

    // ---- Commands ----

    /** Client commands first (when the client's dispatcher knows the line), then the server's. */
    private void command(Client client, String line) {
        ServerPlayer player = player(client);
        CommandSourceStack source = new CommandSourceStack(player, null, player.permissionLevel,
                (message, failure) -> player.m_5661_(message, false));
        boolean[] handled = {false};
        serve(client, () -> {
            try {
                client.commands.execute(line, source);
                handled[0] = true;
            } catch (CommandSyntaxException notClientSide) {
                // not a client command
            }
        });
        if (!handled[0]) server.m_129892_().m_230957_(player.m_20203_(), line);
    }

    // ---- Hands ----

    private BlockPos pos(String[] a, int index) {
        return new BlockPos(Integer.parseInt(a[index]), Integer.parseInt(a[index + 1]), Integer.parseInt(a[index + 2]));
    }

    private void tp(String[] a) {
        ServerPlayer player = player(actor());
        ServerLevel level = player.m_284548_();
        if (a.length > 4) {
            ResourceLocation id = ResourceLocation.m_135820_(a[4]);
            level = id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
            if (level == null) throw new IllegalArgumentException("no level " + a[4]);
        }
        player.m_8999_(level, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), player.m_146908_(), player.m_146909_());
        println("at " + where(player));
    }

    private void give(String[] a) {
        Item item = BuiltInRegistries.ITEM.get(new ResourceLocation(a[1]));
        if (item == null || item == Items.AIR) throw new IllegalArgumentException("unknown item " + a[1]);
        int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
        boolean all = player(actor()).m_150109_().m_36054_(new ItemStack(item, count));
        println("gave " + count + " " + a[1] + (all ? "" : " (inventory full)"));
    }

    private void inventory() {
        Inventory inventory = player(actor()).m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_()) continue;
            println((i == inventory.f_35977_ ? "*" : " ") + "slot " + i + ": " + BuiltInRegistries.ITEM.m_7981_(stack.m_41720_()) + " x"
                    + stack.m_41613_() + " \"" + stack.m_41786_().getString() + "\"" + (stack.m_41783_() == null ? "" : " " + stack.m_41783_()));
        }
        if (inventory.getSelected().m_41619_()) println("*slot " + inventory.f_35977_ + ": empty");
    }

    /** Puts the block's item in hand (from the hotbar, or one picked into the inventory as creative pick-block does) and uses it as a player would. */
    private void place(String[] a) {
        ServerPlayer player = player(actor());
        Block block = BuiltInRegistries.BLOCK.get(new ResourceLocation(a[1]));
        Item item = block == null ? null : block.m_5456_();
        if (!(item instanceof BlockItem)) throw new IllegalArgumentException("no block item " + a[1]);
        Inventory inventory = player.m_150109_();
        if (!inventory.getSelected().m_150930_(item)) {
            int slot = hotbarSlot(inventory, item);
            if (slot < 0) {
                inventory.m_36054_(new ItemStack(item));
                slot = hotbarSlot(inventory, item);
            }
            if (slot < 0) inventory.m_6836_(inventory.f_35977_, new ItemStack(item));
            else inventory.f_35977_ = slot;
        }
        BlockPos pos = pos(a, 2);
        BlockPos below = pos.m_7495_();
        boolean onBelow = !player.m_9236_().m_8055_(below).m_247087_();
        useOn(player, onBelow ? below : pos, Direction.UP);
        println(a[1] + " at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + ": now " + blockId(player.m_9236_().m_8055_(pos)));
    }

    private static int hotbarSlot(Inventory inventory, Item item) {
        for (int i = 0; i < 9; i++) if (inventory.m_8020_(i).m_150930_(item)) return i;
        return -1;
    }

    private void breakBlock(BlockPos pos) {
        ServerPlayer player = player(actor());
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            println("nothing to break");
            return;
        }
        // The game's server checks the game mode and the tool, and makes the block drop through
        // its player-destroy path. Here, once the BreakEvent is not cancelled, the block is only
        // removed.
        if (FORGE_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) {
            println("break cancelled");
            return;
        }
        level.m_7471_(pos, false);
        println("broke " + blockId(state));
    }

    private void use(String[] a) {
        ServerPlayer player = player(actor());
        if (a.length < 4) {
            // No PlayerInteractEvent.RightClickItem is posted and item cooldowns are not checked
            // here. The game's server posts that event and checks the cooldown before the held
            // item's use.
            InteractionResultHolder<ItemStack> result = player.m_21205_().m_41619_()
                    ? new InteractionResultHolder<>(InteractionResult.PASS, ItemStack.f_41583_)
                    : player.m_21205_().m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
            if (result.getObject() != player.m_21205_() && result.getObject() != null) player.m_150109_().m_6836_(player.m_150109_().f_35977_, result.getObject());
            println("use: " + result.getResult());
            return;
        }
        Direction face = a.length > 4 ? Direction.valueOf(a[4].toUpperCase(Locale.ROOT)) : Direction.UP;
        println("use: " + useOn(player, pos(a, 1), face));
    }

    /** Right-click on a block face: the Forge event, then the block's use (unless sneaking with an item), then the held item's useOn. */
    private InteractionResult useOn(ServerPlayer player, BlockPos pos, Direction face) {
        Level level = player.m_9236_();
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos);
        // Only the event's cancellation is consulted. Forge's server also reads its use-block and
        // use-item results, skipping whichever step the event denies, and calls the item's
        // onItemUseFirst before the block's use.
        if (FORGE_BUS.post(event)) return event.getCancellationResult();
        BlockPos next = pos.m_121945_(face);
        Vec3 location = new Vec3((pos.m_123341_() + next.m_123341_()) / 2.0D + 0.5D, (pos.m_123342_() + next.m_123342_()) / 2.0D + 0.5D,
                (pos.m_123343_() + next.m_123343_()) / 2.0D + 0.5D);
        BlockHitResult hit = new BlockHitResult(location, face, pos, false);
        ItemStack held = player.m_21205_();
        // Only the main hand counts for the sneak rule. The game also skips the block's use when
        // sneaking with an off-hand item, and it lets the block's use go ahead for a held item
        // that bypasses sneaking.
        if (!(player.m_6144_() && !held.m_41619_())) {
            BlockState state = level.m_8055_(pos);
            InteractionResult result = state.m_60734_().m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
            if (result != InteractionResult.PASS) return result;
        }
        return held.m_41619_() ? InteractionResult.PASS : held.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    private void entities(double radius) {
        ServerPlayer player = player(actor());
        Vec3 at = player.m_20182_();
        List<Entity> found = new ArrayList<>(player.m_9236_().m_6249_(player,
                new AABB(at.f_82479_ - radius, at.f_82480_ - radius, at.f_82481_ - radius, at.f_82479_ + radius, at.f_82480_ + radius, at.f_82481_ + radius),
                entity -> entity.m_20238_(at) <= radius * radius));
        found.sort(Comparator.comparingDouble(entity -> entity.m_20238_(at)));
        listed = found;
        for (int i = 0; i < found.size(); i++) println("#" + i + " " + describe(found.get(i)));
        if (found.isEmpty()) println("no entities within " + radius);
    }

    private String describe(Entity entity) {
        StringBuilder text = new StringBuilder(String.valueOf(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_())));
        text.append(" \"").append(entity.m_5446_().getString()).append("\" at ")
                .append(String.format(Locale.ROOT, "%.1f %.1f %.1f", entity.m_20185_(), entity.m_20186_(), entity.m_20189_()));
        if (entity instanceof LivingEntity living) text.append(" health ").append(living.m_21223_());
        if (!entity.getTags().isEmpty()) text.append(" tags ").append(entity.getTags());
        if (entity.m_142038_()) text.append(" glowing");
        return text.toString();
    }

    /** An index from the last listing, or the nearest entity of that type id in the player's level. */
    private Entity entity(String ref) {
        if (ref.matches("\\d+")) {
            int index = Integer.parseInt(ref);
            if (index >= listed.size()) throw new IllegalArgumentException("no entity #" + ref + " in the last listing");
            return listed.get(index);
        }
        ServerPlayer player = player(actor());
        ResourceLocation type = new ResourceLocation(ref);
        Entity nearest = null;
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity != player && !entity.isRemoved() && type.equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()))
                    && (nearest == null || entity.m_20280_(player) < nearest.m_20280_(player))) nearest = entity;
        }
        if (nearest == null) throw new IllegalArgumentException("no " + ref + " here");
        return nearest;
    }

    private void kill(Entity entity) {
        // A player's killing blow: the attack (Forge's LivingAttackEvent, which may cancel it), then the death.
        if (entity instanceof LivingEntity living) living.m_6469_(new DamageSource(DamageTypes.PLAYER_ATTACK, player(actor())), Float.MAX_VALUE);
        else entity.m_146870_();
        println("killed " + describe(entity) + (entity.m_6084_() ? " (still alive)" : ""));
    }

    /** The Detonate event gets the blocks in the sphere (bedrock aside); those left are removed and living entities within 2R are hurt. */
    private void explode(BlockPos center, double radius) {
        ServerLevel level = actor == null ? server.m_129880_(Level.f_46428_) : player(actor).m_284548_();
        List<BlockPos> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos pos = center.m_7918_(dx, dy, dz);
            BlockState state = level.m_8055_(pos);
            // The game's Explosion casts rays and weighs each block's blast resistance, and
            // removed blocks can drop. Here every non-air block of non-negative hardness inside
            // the sphere is taken and set to air without drops. Entity damage falls linearly with
            // distance, with no check for cover.
            if (dx * dx + dy * dy + dz * dz <= radius * radius && !state.m_60795_() && state.m_60800_(level, pos) >= 0.0F) blocks.add(pos);
        }
        FORGE_BUS.post(new ExplosionEvent.Detonate(level, blocks));
        for (BlockPos pos : blocks) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        Vec3 at = new Vec3(center.m_123341_() + 0.5D, center.m_123342_() + 0.5D, center.m_123343_() + 0.5D);
        for (Entity entity : level.m_8583_()) {
            double distance = Math.sqrt(entity.m_20238_(at));
            if (entity instanceof LivingEntity living && distance < 2 * radius) {
                living.m_6469_(new DamageSource(DamageTypes.EXPLOSION, null), (float) (8 * radius * (1 - distance / (2 * radius))));
            }
        }
        println("exploded: " + blocks.size() + " blocks removed");
    }

    // ---- Screens and keys ----

    private Screen screen(Client client) {
        Screen screen = client.minecraft.f_91080_;
        if (screen == null) throw new IllegalStateException("no screen open");
        return screen;
    }

    private static String title(Screen screen) {
        return (screen.getTitle() == null ? "" : screen.getTitle().getString()) + " (" + screen.getClass().getSimpleName() + ")";
    }

    private void printScreen(Client client) {
        Screen screen = client.minecraft.f_91080_;
        if (screen == null) {
            println("screen: none");
        } else {
            println("screen: " + title(screen));
            for (GuiEventListener child : screen.children()) println("  " + widget(child));
        }
        Frame frame = frame(client);
        if (screen != null) {
            GuiGraphics graphics = frame.screen();
            for (String text : graphics.drawnText()) println("  text: " + text);
            if (!graphics.items().isEmpty()) println("  items: " + String.join(" ", graphics.items().stream().map(GuiGraphics.Drawn::text).toList()));
        }
        for (String text : frame.hud().drawnText()) println("  hud: " + text);
        if (frame.fov() != DEFAULT_FOV) println(String.format(Locale.ROOT, "  fov: %.1f", frame.fov()));
        for (ServerBossEvent bar : player(client).bossEvents) {
            if (bar.isVisible()) println("  bossbar: " + bar.getName().getString() + " " + Math.round(bar.getProgress() * 100) + "%");
        }
    }

    private static final double DEFAULT_FOV = 70.0D;

    private record Frame(double fov, GuiGraphics screen, GuiGraphics hud) {
    }

    /** One frame as the client draws it: the field of view the mods compute, the open screen, then the HUD overlays. */
    private Frame frame(Client client) {
        Minecraft minecraft = client.minecraft;
        int width = minecraft.m_91268_().m_85445_(), height = minecraft.m_91268_().m_85446_();
        // The field of view starts at a fixed 70 here. The game starts from the player's FOV
        // option with its modifiers, such as sprinting, already applied.
        ViewportEvent.ComputeFov fov = new ViewportEvent.ComputeFov(DEFAULT_FOV);
        FORGE_BUS.post(fov);
        GuiGraphics graphics = new GuiGraphics();
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            screen.m_88315_(graphics, (int) mouseX, (int) mouseY, 0.0F);
            FORGE_BUS.post(new ScreenEvent.Render.Post(screen, graphics));
        }
        GuiGraphics hud = new GuiGraphics();
        for (IGuiOverlay overlay : overlays) overlay.render(new ForgeGui(), hud, 0.0F, width, height);
        return new Frame(fov.getFOV(), graphics, hud);
    }

    private static String widget(GuiEventListener child) {
        if (!(child instanceof AbstractWidget widget)) return "[" + child.getClass().getSimpleName() + "]";
        StringBuilder text = new StringBuilder("[" + widget.getClass().getSimpleName() + "] \"" + widget.getMessage().getString() + "\"");
        if (widget instanceof EditBox box) text.append(" value=\"").append(box.m_94155_()).append('"');
        if (widget instanceof MultiLineEditBox box) text.append(" value=\"").append(box.m_239249_()).append('"');
        if (!widget.f_93623_) text.append(" inactive");
        if (widget.isFocused()) text.append(" focused");
        return text.toString();
    }

    private void click(String label) {
        Client client = actor();
        Screen screen = screen(client);
        if (screen instanceof ApricityContainerScreen document) {
            // An ApricityUI document: an element by #id, else by its text.
            boolean[] clicked = {false};
            serve(client, () -> clicked[0] = label.startsWith("#") ? document.getLinkedDocument().click(label.substring(1))
                    : document.getLinkedDocument().clickText(label));
            if (clicked[0] || label.startsWith("#")) {
                println(clicked[0] ? "clicked " + label : "no element " + label);
                return;
            }
        }
        AbstractWidget target = null;
        for (GuiEventListener child : screen.children()) {
            // An active widget before an inactive one of the same label (a label button beside its box).
            if (child instanceof AbstractWidget widget && widget.getMessage().getString().equals(label) && (target == null || !target.f_93623_)) target = widget;
        }
        for (GuiEventListener child : screen.children()) {
            if (target == null && child instanceof AbstractWidget widget && widget.getMessage().getString().equalsIgnoreCase(label)) target = widget;
        }
        String clicked;
        if (target != null) {
            mouseX = target.m_252754_() + 1;
            mouseY = target.m_252907_() + 1;
            clicked = target.getMessage().getString();
        } else {
            // No widget: text the screen draws (a list entry, a line of a dialogue), matched exactly, ignoring case, then as a part.
            GuiGraphics graphics = new GuiGraphics();
            serve(client, () -> screen.m_88315_(graphics, (int) mouseX, (int) mouseY, 0.0F));
            GuiGraphics.Drawn text = null;
            for (int pass = 0; pass < 3 && text == null; pass++) {
                for (GuiGraphics.Drawn drawn : graphics.drawn()) {
                    String shown = drawn.text().strip();
                    if (pass == 0 ? shown.equals(label) : pass == 1 ? shown.equalsIgnoreCase(label) : shown.contains(label)) {
                        text = drawn;
                        break;
                    }
                }
            }
            // Else an item icon the screen draws, by its id.
            for (GuiGraphics.Drawn item : graphics.items()) if (text == null && (item.text().equals(label) || item.text().equals("minecraft:" + label))) text = item;
            if (text == null) throw new IllegalArgumentException("no widget or text \"" + label + "\" on " + title(screen));
            mouseX = text.x() + 1;
            mouseY = text.y() + 1;
            clicked = text.text();
        }
        serve(client, () -> {
            screen.m_6375_(mouseX, mouseY, 0);
            screen.m_6348_(mouseX, mouseY, 0);
        });
        println("clicked \"" + clicked + "\"");
    }

    private void typeText(String text) {
        Client client = actor();
        Screen screen = screen(client);
        serve(client, () -> text.chars().forEach(c -> screen.charTyped((char) c, 0)));
    }

    private static final Map<String, Integer> KEYS = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259, "delete", 261,
            "right", 262, "left", 263, "down", 264, "up", 265);

    /** A key mapping by name (key.hunting_quest.open_editor or open_editor), or a key (escape, enter, a letter): to the open screen, else to the mappings bound to it. */
    private void key(String name) {
        Client client = actor();
        KeyMapping mapping = null;
        for (KeyMapping candidate : keyMappings) {
            if (candidate.getName().equals(name) || candidate.getName().endsWith("." + name)) mapping = candidate;
        }
        Integer code = mapping != null ? Integer.valueOf(mapping.getKey()) : KEYS.get(name.toLowerCase(Locale.ROOT));
        if (code == null && name.length() == 1 && Character.isLetterOrDigit(name.charAt(0))) code = (int) Character.toUpperCase(name.charAt(0));
        if (code == null) throw new IllegalArgumentException("unknown key " + name);
        Screen screen = client.minecraft.f_91080_;
        if (screen != null && code >= 0) {
            int keyCode = code;
            serve(client, () -> screen.m_7933_(keyCode, 0, 0));
        } else if (mapping != null) {
            client.pressed.add(mapping);
        } else {
            for (KeyMapping bound : keyMappings) if (bound.getKey() == code) client.pressed.add(bound);
        }
        println("pressed " + name + (screen == null ? " (handled on the next tick)" : ""));
    }

    private String where(ServerPlayer player) {
        return player.m_9236_().m_46472_().m_135782_() + String.format(Locale.ROOT, " %.1f %.1f %.1f", player.m_20185_(), player.m_20186_(), player.m_20189_());
    }

    private static String blockId(BlockState state) {
        return String.valueOf(BuiltInRegistries.BLOCK.m_7981_(state.m_60734_()));
    }
}
