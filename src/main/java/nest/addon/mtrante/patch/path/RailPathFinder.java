/*
 * Finds routes over a rail graph that maps each position to its neighbouring positions and the
 * rail leading to each. findPath runs a breadth-first search and returns the route with the fewest
 * rails. findShortestPath runs Dijkstra's algorithm over summed rail lengths. Both record, for
 * every position they reach, its predecessor and the rail used to reach it. They then walk back
 * from the goal and reverse that walk, returning edges in travel order. An unreachable goal yields
 * an empty list, and so does a goal equal to the start.
 */
package nest.addon.mtrante.patch.path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import mtr.data.Rail;

import net.minecraft.class_2338;

public class RailPathFinder {
    public static List<RailEdge> findPath(
            Map<class_2338, Map<class_2338, Rail>> graph,
            class_2338 start,
            class_2338 goal
    ) {
        Queue<class_2338> queue = new LinkedList<>();
        Map<class_2338, class_2338> prev = new HashMap<>();
        Map<class_2338, Rail> usedRail = new HashMap<>();
        Set<class_2338> visited = new HashSet<>();

        queue.add(start);
        // Marking positions on enqueue means each position is queued once, and it keeps the first
        // predecessor found, which lies on a fewest-rail route.
        visited.add(start);

        while (!queue.isEmpty()) {
            class_2338 current = queue.poll();

            // The goal's predecessor was recorded when it was enqueued, so the search can stop
            // once the goal is dequeued.
            if (current.equals(goal)) break;

            // A position with no entry in the graph is treated as a dead end.
            Map<class_2338, Rail> neighbors = graph.getOrDefault(current, Collections.emptyMap());

            for (var entry : neighbors.entrySet()) {
                class_2338 next = entry.getKey();
                Rail rail = entry.getValue();

                if (visited.contains(next)) continue;

                visited.add(next);
                prev.put(next, current);
                usedRail.put(next, rail);
                queue.add(next);
            }
        }

        // When start equals goal, this check passes, but the walk-back loop below never runs, so
        // the list returned is empty.
        if (!prev.containsKey(goal) && !start.equals(goal)) {
            return Collections.emptyList();
        }

        List<RailEdge> path = new ArrayList<>();
        class_2338 current = goal;

        // Each step back adds the rail from the predecessor to the current position. If a
        // predecessor were missing, this walk would hit null; the check above prevents that.
        while (!current.equals(start)) {
            class_2338 from = prev.get(current);
            Rail rail = usedRail.get(current);
            path.add(new RailEdge(from, current, rail));
            current = from;
        }

        // The edges were collected goal-first and are reversed here into start-to-goal order.
        Collections.reverse(path);

        return path;
    }
    public static List<RailEdge> findShortestPath(
            Map<class_2338, Map<class_2338, Rail>> graph,
            class_2338 start,
            class_2338 goal
    ) {
        Map<class_2338, Double> dist = new HashMap<>();
        Map<class_2338, class_2338> prev = new HashMap<>();
        Map<class_2338, Rail> usedRail = new HashMap<>();
        PriorityQueue<Node> pq =
            new PriorityQueue<>(Comparator.comparingDouble(n -> n.cost));

        dist.put(start, 0D);
        pq.add(new Node(start, 0));

        while (!pq.isEmpty()) {
            Node currentNode = pq.poll();
            class_2338 current = currentNode.pos;

            // With non-negative rail lengths, the goal's cost is final the first time it is
            // polled.
            if (current.equals(goal)) break;
            // A position can be queued several times with different costs. Entries costlier than
            // the best known cost are stale and are skipped.
            if (currentNode.cost > dist.getOrDefault(current, Double.MAX_VALUE))
                continue;

            Map<class_2338, Rail> neighbors =
                graph.getOrDefault(current, Collections.emptyMap());

            for (var entry : neighbors.entrySet()) {
                class_2338 next = entry.getKey();
                Rail rail = entry.getValue();

                double newCost = currentNode.cost + rail.getLength();

                // Relaxation example: given A→B of length 10, B→C of 5 and A→C of 20, C first gets
                // cost 20 via A. Polling B then finds 15 < 20, which resets C's predecessor to B
                // and gives the route A→B→C.
                if (newCost < dist.getOrDefault(next, Double.MAX_VALUE)) {
                    dist.put(next, newCost);
                    prev.put(next, current);
                    usedRail.put(next, rail);
                    pq.add(new Node(next, newCost));
                }
            }
        }

        if (!prev.containsKey(goal) && !start.equals(goal))
            return Collections.emptyList();

        // 經路再構築
        List<RailEdge> path = new ArrayList<>();
        class_2338 current = goal;

        while (!current.equals(start)) {
            class_2338 from = prev.get(current);
            Rail rail = usedRail.get(current);
            path.add(new RailEdge(from, current, rail));
            current = from;
        }

        Collections.reverse(path);
        return path;
    }

    /**
     * A queue entry pairing a position with its cost at insertion time; several entries may exist
     * for one position.
     */
    static class Node {
        class_2338 pos;
        double cost;

        Node(class_2338 pos, double cost) {
            this.pos = pos;
            this.cost = cost;
        }
    }

}
