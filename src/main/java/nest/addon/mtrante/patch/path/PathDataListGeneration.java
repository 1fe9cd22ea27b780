/*
 * Builds a train path one rail at a time. The caller sets a start and an end position, and
 * optionally a dwell time and saved rail base id, then calls submitPosition. That call appends a
 * PathData for the rail joining the two positions together with the running distance, and clears
 * the per-step fields. submitAndClear publishes copies of the collected lists into static maps
 * under this instance's random id and resets the instance for a new path. pathFind searches the
 * world's rail map with RailPathFinder between the currently set positions.
 */
package nest.addon.mtrante.patch.path;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import mtr.data.Rail;
import mtr.data.RailwayData;
import mtr.path.PathData;

import nest.addon.mtrante.patch.mixin.RailwayDataMixin;

import net.minecraft.class_1937;
import net.minecraft.class_2338;

public class PathDataListGeneration {
	private class_2338 startingPos;
	private class_2338 endingPos;
	/**
	 * A non-zero value marks the next submitted step as a stop and advances stopIndex.
	 */
	private long savedRailBaseId = 0;
	private double lengthSum = 0;
	/**
	 * Shared by every instance and keyed by getId(); ConcurrentHashMap lets other threads read
	 * while paths are being published.
	 */
	public static Map<Long,List<PathData>> paths = new ConcurrentHashMap<>();
	public static Map<Long,List<Double>> distancesMap = new ConcurrentHashMap<>();
	private int dwellTime = 0;
	private int stopIndex = 0;
	private List<PathData> path = new ArrayList<>();
	private List<Double> distances = new ArrayList<>();
	/**
	 * Chosen randomly once per instance, so repeated submitAndClear calls overwrite the same key.
	 */
	private long id = new Random().nextLong();
	private class_1937 world;
	private boolean used;

    public long getId() {
		return id;
	}

	public PathDataListGeneration(class_1937 world) {
		this.world = world;
	}

	public void setStartingPosition(class_2338 startingPos) {
		this.startingPos = startingPos; 
	}

	/**
	 * Both positions must already be set. With shortest set, the route minimises summed rail
	 * length; otherwise it uses the fewest rails.
	 */
	public List<RailEdge> pathFind(boolean shortest) {

        Map<class_2338, Map<class_2338, Rail>> rails = ((RailwayDataMixin) RailwayData.getInstance(world)).getRails();
        if (shortest) return RailPathFinder.findShortestPath(rails, this.startingPos, this.endingPos);
        else return RailPathFinder.findPath(rails, this.startingPos, this.endingPos);
    }

	public void setEndingPosition(class_2338 endingPos) {
        this.endingPos = endingPos;
    }

	public void setDwellTime(int dwellTime) {
		this.dwellTime = dwellTime;
	}

	public void setSavedRailBaseId(long savedRailBaseId) {
		this.savedRailBaseId = savedRailBaseId;
	}

	public class_2338 getStartingPos() {
		return startingPos;
	}

	public class_2338 getEndingPos() {
		return endingPos;
	}

	public int getDwellTime() {
		return dwellTime;
	}

	public int getStopIndex() {
		return stopIndex;
	}
	public void submitPosition() {
		Map<class_2338, Map<class_2338, Rail>> rails = ((RailwayDataMixin) RailwayData.getInstance(world)).getRails();
		// A rail must directly connect startingPos to endingPos; otherwise one of the lookups
		// yields null and this step throws.
		Rail rail = rails.get(startingPos).get(endingPos);
		lengthSum += rail.getLength();
		// distances holds cumulative lengths; for example, rails of 10 and 15 give [10, 25].
		distances.add(lengthSum);
		// savedRailBaseId, like dwellTime, applies to this submit only and is reset below.
		if (savedRailBaseId != 0) stopIndex++;
		path.add(new PathData(rail, savedRailBaseId, dwellTime, startingPos, endingPos, stopIndex));
		
		// Both positions are cleared, so they must be set again before the next submit.
		startingPos = null;
		endingPos = null;
		dwellTime = 0;
		savedRailBaseId = 0;
	}
	public void submitAndClear() {
		// Copies are stored, so clearing the working lists below leaves the published ones intact.
		paths.put(id,new ArrayList<>(path));
        distancesMap.put(id,new ArrayList<>(distances));
		path.clear();
		distances.clear();

		startingPos = null;
		endingPos = null;
		stopIndex = 0;
		lengthSum = 0;
		dwellTime = 0;
		used = true;
   }
}
