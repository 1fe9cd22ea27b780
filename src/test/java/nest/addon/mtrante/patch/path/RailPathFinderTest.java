/*
 * Builds a small directed rail graph with two routes from A to C. findPath is expected to pick the
 * route with fewer rails, and findShortestPath the route with the least total length. Each result
 * is a list of RailEdge values whose ends are checked, without the start node. An unreachable
 * goal, a goal that lies against the edge direction, or a start that equals the goal each give an
 * empty list.
 */
package nest.addon.mtrante.patch.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtr.data.Rail;
import mtr.data.RailType;

import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

class RailPathFinderTest {
    /**
     * In straight-line distance, A-B-C is about 316 + 316 = 632 and A-D-E-C is about 60 + 80 + 60
     * = 200. The first route has fewer rails; the second is shorter.
     */
    private static final class_2338 A = new class_2338(0, 0, 0), B = new class_2338(100, 0, 300), C = new class_2338(200, 0, 0);
    private static final class_2338 D = new class_2338(60, 0, 5), E = new class_2338(140, 0, 5), LONELY = new class_2338(9, 9, 9);

    /** A to C: two long rails through B, or three short ones through D and E. */
    private static Map<class_2338, Map<class_2338, Rail>> graph() {
        final Map<class_2338, Map<class_2338, Rail>> graph = new HashMap<>();
        for (class_2338[] pair : new class_2338[][]{{A, B}, {B, C}, {A, D}, {D, E}, {E, C}}) {
            // Each rail is added in one direction only.
            graph.computeIfAbsent(pair[0], pos -> new HashMap<>()).put(pair[1], new Rail(pair[0], pair[1], RailType.IRON));
        }
        return graph;
    }

    /**
     * Keeps each edge's end; the start node is not in the list.
     */
    private static List<class_2338> ends(List<RailEdge> path) {
        return path.stream().map(edge -> edge.end).toList();
    }

    @Test
    void fewestRailsAndShortestLengthTakeTheirOwnRoutes() {
        assertEquals(List.of(B, C), ends(RailPathFinder.findPath(graph(), A, C)));
        final List<RailEdge> shortest = RailPathFinder.findShortestPath(graph(), A, C);
        assertEquals(List.of(D, E, C), ends(shortest));
        assertEquals(A, shortest.get(0).start);
        // The first edge carries the graph's own A-to-D rail, compared by length.
        assertEquals(graph().get(A).get(D).getLength(), shortest.get(0).rail.getLength());
    }

    @Test
    void unreachableGoalOrStartAsGoalGiveNoRails() {
        assertTrue(RailPathFinder.findPath(graph(), A, LONELY).isEmpty());
        assertTrue(RailPathFinder.findShortestPath(graph(), A, LONELY).isEmpty());
        // Edges are directed: C has no way back to A.
        assertTrue(RailPathFinder.findShortestPath(graph(), C, A).isEmpty());
        assertTrue(RailPathFinder.findPath(graph(), A, A).isEmpty());
    }
}
