/*
 * Registers admin commands around PathDataListGeneration objects, which
 * PathDataCreateItem.pathDataListGenerationManager holds by ID. givepathdataitem creates a
 * generator for the calling player, stores it, tags a new item with its ID and sends a clickable
 * message carrying that ID. pathdata_management then uses the ID to set or read fields, run
 * pathFind and submit each found edge, submit one position, or finish with submitAndClear and drop
 * the generator from the map. pathdata_replace looks up stored paths and distances by its ID
 * argument in PathDataListGeneration's static maps and copies them onto the train nearest the
 * source.
 */
package nest.addon.mtrante.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mtr.mappings.Text;
import mtr.path.PathData;

import nest.addon.mtrante.item.PathDataCreateItem;
import nest.addon.mtrante.patch.MTRANTENESTPatch;
import nest.addon.mtrante.patch.TrainStateClass;
import nest.addon.mtrante.patch.path.PathDataListGeneration;
import nest.addon.mtrante.patch.path.RailEdge;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2558;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

public class PathDataCreateCommand {
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // All three command roots below use the same method_9259(2) requirement, so sources
            // failing it get none of them.
            dispatcher.register(
                    class_2170.method_9247("givepathdataitem")
                    .requires(source -> source.method_9259(2))
                    .executes(context -> {
                        // Objects.requireNonNull throws when method_44023 gives null, and it runs
                        // before giveItem, so no generator is created or stored for such a source.
                        class_3222 player = context.getSource().method_44023();
                        long id = giveItem(Objects.requireNonNull(player));
                        String idStr = String.valueOf(id);

                        // The visible text never includes the ID; idStr reaches the player only
                        // through the class_2558 click action, next to a class_2568 hover text.
                        class_5250 message = Text.literal("[ ここをクリックしてIDをコピー / Click here to copy the ID ]")
                                .method_27694(style -> style
                                        .method_10977(class_124.field_1075)
                                        .method_30938(true)
                                        .method_10958(new class_2558(class_2558.class_2559.field_21462, idStr))
                                        .method_10949(new class_2568(
                                                class_2568.class_5247.field_24342,
                                                Text.literal("クリックするとコピーされます / Click to copy the ID")
                                        ))
                                );

                        player.method_43496(message);
                        return 1;
                    })
            );

            dispatcher.register(
                    class_2170.method_9247("pathdata_replace")
                    .requires(source -> source.method_9259(2))
                    .then(class_2170.method_9244("id", LongArgumentType.longArg())
                    .executes(context -> {
                        // Here the id argument names stored path data and is read only inside
                        // setPathData; the local id found below is the train that receives it.
                        class_243 playerPos = context.getSource().method_9222();
                        // Pick the train nearest to the command source
                        double maxDistance = Double.MAX_VALUE;
                        // Boxed so that null can mark that trainAllPositions had no entries; ties
                        // keep the first entry met in iteration order.
                        Long id = null;
                        for (Map.Entry<Long, class_243> entry : TrainStateClass.trainAllPositions.entrySet()) {
                            double distance = playerPos.method_1025(entry.getValue());
                            if (distance < maxDistance) {
                                id = entry.getKey();
                                maxDistance = distance;
                            }
                        }
                        // With no train the command returns 0 without a message, and setPathData
                        // never reads the path ID.
                        if (id == null) return 0;
                        return setPathData(context, id);
                    }))
            );

            // Each executes body under this root wraps its call in try/catch; on any exception it
            // prints the stack trace, sends the exception message and the stack trace array to the
            // source's player, and returns 0.
            dispatcher.register(
                    class_2170.method_9247("pathdata_management")
                    .requires(source -> source.method_9259(2))
                            .then(class_2170.method_9247("set")
                            .then(class_2170.method_9244("id", LongArgumentType.longArg())
                            .then(class_2170.method_9247("dwellTime")
                            .then(class_2170.method_9244("value", IntegerArgumentType.integer(0))
                            .executes(context -> {
                                try {
                                    return setDwellTime(context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Objects.requireNonNull(context.getSource().method_44023()).method_43496(Text.literal(e.getMessage()));
                                    context.getSource().method_44023().method_43496(Text.literal(Arrays.toString(e.getStackTrace())));
                                    return 0;
                                }
                            })))
                            .then(class_2170.method_9247("savedRailBaseId")
                            .then(class_2170.method_9244("value", LongArgumentType.longArg())
                            .executes(context -> {
                                try {
                                    // savedRailBaseId accepts any long, with no range check here.
                                    return setSavedRailBaseId(context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Objects.requireNonNull(context.getSource().method_44023()).method_43496(Text.literal(e.getMessage()));
                                    context.getSource().method_44023().method_43496(Text.literal(Arrays.toString(e.getStackTrace())));
                                    return 0;
                                }
                            })))))
                            .then(class_2170.method_9247("get")
                            .then(class_2170.method_9244("id", LongArgumentType.longArg())
                            .then(class_2170.method_9247("dwellTime")
                            .executes(context -> {
                                try {
                                    return getDwellTime(context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Objects.requireNonNull(context.getSource().method_44023()).method_43496(Text.literal(e.getMessage()));
                                    context.getSource().method_44023().method_43496(Text.literal(Arrays.toString(e.getStackTrace())));
                                    return 0;
                                }
                            }))
                            .then(class_2170.method_9247("stopIndex")
                            .executes(context -> {
                                try {
                                    return getStopIndex(context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Objects.requireNonNull(context.getSource().method_44023()).method_43496(Text.literal(e.getMessage()));
                                    context.getSource().method_44023().method_43496(Text.literal(Arrays.toString(e.getStackTrace())));
                                    return 0;
                                }
                            }))))
                            .then(class_2170.method_9247("pathfind")
                            .then(class_2170.method_9244("id", LongArgumentType.longArg())
                            .then(class_2170.method_9244("isShortest", BoolArgumentType.bool())
                            .executes(ctx -> {
                                try {
                                    long id = LongArgumentType.getLong(ctx, "id");
                                    boolean isShortest = BoolArgumentType.getBool(ctx, "isShortest");
                                    // Unknown IDs stop here with an error reply, before any search
                                    // message is sent.
                                    if (!PathDataCreateItem.pathDataListGenerationManager.containsKey(id)) {
                                        ctx.getSource().method_9213(Text.literal("Invalid ID"));
                                        return 0;
                                    }
                                    ctx.getSource().method_45068(Text.literal("Searching Path..."));
                                    // pathFind is called directly inside the command, so the
                                    // command returns only after the search finishes.
                                    List<RailEdge> railEdgeList = PathDataCreateItem.pathDataListGenerationManager.get(id).pathFind(isShortest);
                                    // An empty edge list submits nothing, yet the command still
                                    // prints [END] and returns 1.
                                    for (int i = 0; i < railEdgeList.size(); i++) {
                                        RailEdge railEdge = railEdgeList.get(i);
                                        // Each edge's start and end are set before submitPosition,
                                        // so edges are submitted one by one in the order pathFind
                                        // returned them.
                                        PathDataCreateItem.pathDataListGenerationManager.get(id).setStartingPosition(railEdge.start);
                                        PathDataCreateItem.pathDataListGenerationManager.get(id).setEndingPosition(railEdge.end);
                                        PathDataCreateItem.pathDataListGenerationManager.get(id).submitPosition();
                                        // Lines are numbered from 1 and print the integer
                                        // coordinates from method_10263, method_10264 and
                                        // method_10260 of both endpoints; with two edges the
                                        // output is "1: Submitted position: ..." then "2: ...",
                                        // each sent after its edge has been submitted.
                                        ctx.getSource().method_45068(Text.literal(String.format(
                                                "%d: Submitted position: (%d, %d, %d) → (%d, %d, %d)",
                                                i + 1,
                                                railEdge.start.method_10263(), railEdge.start.method_10264(), railEdge.start.method_10260(),
                                                railEdge.end.method_10263(), railEdge.end.method_10264(), railEdge.end.method_10260()
                                        )));
                                    }
                                    ctx.getSource().method_9226(Text.literal("[END]"), false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Objects.requireNonNull(ctx.getSource().method_44023()).method_43496(Text.literal(e.getMessage()));
                                    ctx.getSource().method_44023().method_43496(Text.literal(Arrays.toString(e.getStackTrace())));
                                    // Edges submitted before an exception are not undone here; the
                                    // command just returns 0.
                                    return 0;
                                }
                                // Reached only when the whole loop and the [END] line finished
                                // without an exception.
                                return 1;
                            }))))
                            .then(class_2170.method_9247("submit")
                            .then(class_2170.method_9247("position")
                            .then(class_2170.method_9244("id", LongArgumentType.longArg())
                            .executes(ctx ->{
                                try {
                                    // Submits whatever start and end the generator already holds;
                                    // this branch sets neither.
                                    long id = LongArgumentType.getLong(ctx, "id");
                                    if (!PathDataCreateItem.pathDataListGenerationManager.containsKey(id)) {
                                        ctx.getSource().method_9213(Text.literal("Invalid ID"));
                                        return 0;
                                    }
                                    PathDataCreateItem.pathDataListGenerationManager.get(id).submitPosition();
                                    ctx.getSource().method_9226(Text.literal("Submitted position"), false);
                                    return 1;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Objects.requireNonNull(ctx.getSource().method_44023()).method_43496(Text.literal(e.getMessage()));
                                    ctx.getSource().method_44023().method_43496(Text.literal(Arrays.toString(e.getStackTrace())));
                                    return 0;
                                }
                            })))
                            .then(class_2170.method_9247("clear")
                            .then(class_2170.method_9244("id", LongArgumentType.longArg())
                            .executes(ctx ->{
                                try {
                                    long id = LongArgumentType.getLong(ctx, "id");
                                    if (!PathDataCreateItem.pathDataListGenerationManager.containsKey(id)) {
                                        ctx.getSource().method_9213(Text.literal("Invalid ID"));
                                        return 0;
                                    }
                                    // submitAndClear runs before the map entry is removed, so an
                                    // exception there leaves the generator stored and the ID still
                                    // usable.
                                    PathDataCreateItem.pathDataListGenerationManager.get(id).submitAndClear();
                                    // After removal every management subcommand answers this ID
                                    // with Invalid ID; this command does not touch the item given
                                    // earlier, which still carries the ID.
                                    PathDataCreateItem.pathDataListGenerationManager.remove(id);
                                    ctx.getSource().method_9226(Text.literal("Submitted PathData"), false);
                                    return 1;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Objects.requireNonNull(ctx.getSource().method_44023()).method_43496(Text.literal(e.getMessage()));
                                    ctx.getSource().method_44023().method_43496(Text.literal(Arrays.toString(e.getStackTrace())));
                                    return 0;
                                }
                            }))))
            );
        });
    }

    /**
     * Creates a generator from the player's method_14220 value, stores it under its own ID and
     * gives the player an item whose data holds that ID; the ID is returned for the chat message.
     */
    private static long giveItem(class_3222 player) {
        class_1799 item = new class_1799(MTRANTENESTPatch.PATHDATA_CREATE_ITEM);
        class_2487 nbt = new class_2487();
        PathDataListGeneration pathDataListGeneration = new PathDataListGeneration(player.method_14220());
        long id = pathDataListGeneration.getId();
        // Stored before the item is handed over, so the ID already resolves in
        // pathdata_management; put replaces any generator already stored under the same ID.
        PathDataCreateItem.pathDataListGenerationManager.put(id, pathDataListGeneration);
        // nbt holds the ID under the key "id", and dest wraps nbt under MOD_ID before dest is
        // passed to method_7980 on the item.
        nbt.method_10544("id", id);
        class_2487 dest = new class_2487();
        dest.method_10566(MTRANTENESTPatch.MOD_ID, nbt);
        item.method_7980(dest);
        player.method_7270(item);
        return id;
    }

    /**
     * Unknown IDs reply Invalid ID and return 0 with no change; otherwise the value, already at
     * least 0 from parsing, is stored and echoed back.
     */
    private static int setDwellTime(CommandContext<class_2168> context) throws CommandSyntaxException {
        long id = LongArgumentType.getLong(context, "id");
        int value = IntegerArgumentType.getInteger(context, "value");
        if (!PathDataCreateItem.pathDataListGenerationManager.containsKey(id)) {
            context.getSource().method_9213(Text.literal("Invalid ID"));
            return 0;
        }
        PathDataCreateItem.pathDataListGenerationManager.get(id).setDwellTime(value);
        context.getSource().method_9226(Text.literal("Set dwellTime to " + value), false);
        return 1;
    }

    /**
     * Same check-then-set flow as setDwellTime, except the value is any long with no lower bound.
     */
    private static int setSavedRailBaseId(CommandContext<class_2168> context) throws CommandSyntaxException {
        long id = LongArgumentType.getLong(context, "id");
        long value = LongArgumentType.getLong(context, "value");
        if (!PathDataCreateItem.pathDataListGenerationManager.containsKey(id)) {
            context.getSource().method_9213(Text.literal("Invalid ID"));
            return 0;
        }
        PathDataCreateItem.pathDataListGenerationManager.get(id).setSavedRailBaseId(value);
        context.getSource().method_9226(Text.literal("Set savedRailBaseId to " + value), false);
        return 1;
    }

    /**
     * Read-only: replies with the generator's current dwellTime and changes nothing; unknown IDs
     * reply Invalid ID.
     */
    private static int getDwellTime(CommandContext<class_2168> context) {
        long id = LongArgumentType.getLong(context, "id");
        if (!PathDataCreateItem.pathDataListGenerationManager.containsKey(id)) {
            context.getSource().method_9213(Text.literal("Invalid ID"));
            return 0;
        }
        int value = PathDataCreateItem.pathDataListGenerationManager.get(id).getDwellTime();
        context.getSource().method_9226(Text.literal("dwellTime = " + value), false);
        return 1;
    }

    /**
     * Like getDwellTime but reports getStopIndex; stopIndex has no set subcommand among these
     * commands.
     */
    private static int getStopIndex(CommandContext<class_2168> context) {
        long id = LongArgumentType.getLong(context, "id");
        if (!PathDataCreateItem.pathDataListGenerationManager.containsKey(id)) {
            context.getSource().method_9213(Text.literal("Invalid ID"));
            return 0;
        }
        int value = PathDataCreateItem.pathDataListGenerationManager.get(id).getStopIndex();
        context.getSource().method_9226(Text.literal("stopIndex = " + value), false);
        return 1;
    }

    /**
     * Copies the stored path of pathId onto trainId, replacing whatever path data the train had
     * before.
     */
    private static int setPathData(CommandContext<class_2168> context, long trainId) {
        long pathId = LongArgumentType.getLong(context, "id");
        // Paths and distances come from two static maps on PathDataListGeneration, both keyed by
        // the same path ID.
        List<PathData> paths = PathDataListGeneration.paths.get(pathId);
        List<Double> distances = PathDataListGeneration.distancesMap.get(pathId);

        // If either list is missing there is no stored data for this ID, and the train's existing
        // data is left as it was.
        if (paths == null || distances == null) {
            context.getSource().method_9213(Text.literal("Path data not found for ID: " + pathId));
            return 0;
        }

        // The lists must pair one distance with each path entry, so three paths with two distances
        // are rejected, as is an empty pair.
        if (paths.isEmpty() || paths.size() != distances.size()) {
            context.getSource().method_9213(Text.literal("Invalid path data"));
            return 0;
        }

        // Both lists are copied into new ArrayLists, so later changes to the stored lists do not
        // reach the train's lists; the copies are shallow and share the PathData objects.
        TrainStateClass.trainPathDataManager.put(trainId, new ArrayList<>(paths));
        TrainStateClass.trainDistancesManager.put(trainId, new ArrayList<>(distances));
        // Success sends no reply to the source, unlike the management subcommands.
        return 1;
    }
}
