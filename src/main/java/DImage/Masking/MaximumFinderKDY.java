package DImage.Masking;

import ij.plugin.filter.MaximumFinder;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.PriorityQueue;

/**
 * Seeded variant of ImageJ's MaximumFinder. With SEGMENTED output, the markers are the maxima of
 * seedIP (prominence above the tolerance), and the landscape flooded from them is engIP: regions
 * grow from the markers into ever darker pixels of engIP, and the pixels where two regions meet
 * form the 0 lines between them. The result is 255 inside each region. Neither input is changed.
 * Other outputs are ImageJ's own.
 */
public class MaximumFinderKDY extends MaximumFinder {
	public ImageProcessor seedIP;
	public ImageProcessor engIP;

	private static final int LINE = -1;

	@Override
	public ByteProcessor findMaxima(ImageProcessor ip, double tolerance, double threshold,
			int outputType, boolean excludeOnEdges, boolean isEDM) {
		if (outputType != SEGMENTED) {
			return super.findMaxima(ip, tolerance, threshold, outputType, excludeOnEdges, isEDM);
		}
		ImageProcessor seeds = seedIP != null ? seedIP : ip;
		ImageProcessor energy = engIP != null ? engIP : ip;
		ByteProcessor markers = super.findMaxima(seeds.duplicate(), tolerance, threshold, SINGLE_POINTS,
				excludeOnEdges, isEDM);
		return flood(markers, energy);
	}

	/** Floods energy from the marker points, brightest pixels first. */
	private ByteProcessor flood(ByteProcessor markers, ImageProcessor energy) {
		final int width = markers.getWidth(), height = markers.getHeight();
		final int[] label = new int[width * height];
		final boolean[] queued = new boolean[width * height];
		// entries: {pixel index, insertion order}; brighter first, then first come first served
		PriorityQueue<long[]> queue = new PriorityQueue<long[]>(11, (a, b) -> {
			int c = Float.compare(energy.getf((int) b[0]), energy.getf((int) a[0]));
			return c != 0 ? c : Long.compare(a[1], b[1]);
		});
		long order = 0;
		int nextLabel = 0;
		for (int i = 0; i < label.length; i++) {
			if (markers.get(i) != 0) {
				label[i] = ++nextLabel;
				queued[i] = true;
			}
		}
		for (int i = 0; i < label.length; i++) {
			if (label[i] > 0) order = enqueueNeighbours(i, width, height, queued, queue, order);
		}
		while (!queue.isEmpty()) {
			int p = (int) queue.poll()[0];
			int x = p % width, y = p / width, found = 0;
			for (int dy = -1; dy <= 1; dy++)
				for (int dx = -1; dx <= 1; dx++) {
					int nx = x + dx, ny = y + dy;
					if ((dx == 0 && dy == 0) || nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
					int l = label[ny * width + nx];
					if (l > 0 && found == 0) found = l;
					else if (l > 0 && l != found) found = LINE;
				}
			label[p] = found;
			if (found > 0) order = enqueueNeighbours(p, width, height, queued, queue, order);
		}
		ByteProcessor out = new ByteProcessor(width, height);
		for (int i = 0; i < label.length; i++) out.set(i, label[i] > 0 ? 255 : 0);
		return out;
	}

	private long enqueueNeighbours(int p, int width, int height, boolean[] queued,
			PriorityQueue<long[]> queue, long order) {
		int x = p % width, y = p / width;
		for (int dy = -1; dy <= 1; dy++)
			for (int dx = -1; dx <= 1; dx++) {
				int nx = x + dx, ny = y + dy;
				if (nx < 0 || ny < 0 || nx >= width || ny >= height) continue;
				int q = ny * width + nx;
				if (!queued[q]) {
					queued[q] = true;
					queue.add(new long[] { q, order++ });
				}
			}
		return order;
	}
}
