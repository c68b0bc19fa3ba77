/*
 * Joins gaps in a skeleton of the active image, where foreground is exactly 255. A first pass
 * stores each foreground pixel's count of 8-connected neighbours in flags. It marks one-neighbour
 * pixels as endpoints in red and three-neighbour pixels as branch points in blue, in a label image
 * that is shown. A second pass draws a white line from each endpoint to the nearest endpoint or
 * branch point more than 10 and under 50 pixels away, on a copy shown as connected.
 */
package Analysis_.Binary_Operator;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;

public class Net_Constructor {

	public Net_Constructor() {

		ImagePlus skeliplus = IJ.getImage();

		int width = skeliplus.getWidth();
		int height = skeliplus.getHeight();

		ImageProcessor skelip = skeliplus.getProcessor().duplicate();
		ArrayList<int[]> endpoint = new ArrayList<int[]>();
		ArrayList<int[]> slabpoint = new ArrayList<int[]>();
		int[][] flags = new int[width][height];

		int span = 50;
		int allmindist = 10;

		ColorProcessor cip = new ColorProcessor(width, height);
		for (int x=0; x<width; x++) {
			for (int y=0; y<height; y++) {
				if (skelip.get(x, y) == 255 ) {
					int nbcount = 0;
					for (int xx=x-1; xx<=x+1; xx++) {
						for (int yy=y-1; yy<=y+1; yy++) {
							if (xx<0 || yy<0 || xx>=width || yy>=height || (xx==x && yy==y))
								continue;
							if (skelip.get(xx, yy) == 255)
								nbcount++;
						}
					}
					flags[x][y] = nbcount;
					switch (nbcount) {
						case 1:
							endpoint.add(new int[]{x, y});
							cip.setColor(Color.RED);
							cip.drawDot(x, y);
							break;
						case 3:
							slabpoint.add(new int[]{x, y});
							cip.setColor(Color.BLUE);
							cip.drawDot(x, y);
							break;
					}
				}
			}
		}

		ImagePlus ciplus = new ImagePlus("label", cip);
		ciplus.show();

		int[][] visited = new int[width][height];
		for (int i=0; i<endpoint.size(); i++) {
			int[] coords = endpoint.get(i);
			int x = coords[0];
			int y = coords[1];

			if (visited[x][y] != 0)
				continue;
			visited[x][y] = 1;

			double mindist = span;
			// Because link starts at the endpoint itself, drawLine marks only that pixel when no
			// candidate qualifies.
			int[] link = new int[]{x, y};
			for (int xx=x-span; xx<=x+span; xx++) {
				for (int yy=y-span; yy<=y+span; yy++) {
					if (xx<0 || xx>=width || yy<0 || yy>=height || (xx==x && yy==y))
						continue;

					double dist = Math.sqrt(Math.pow(xx-x, 2)+Math.pow(yy-y, 2));
					if (dist<=span && (flags[xx][yy]==1 || flags[xx][yy]==3)) {
						// Strict comparisons skip candidates at exactly 10 or 50 pixels. With
						// candidates at 8, 12 and 30, the one at 12 wins, and on a tie the first
						// found in scan order is kept.
						if (mindist>dist && dist>allmindist) {
							mindist = dist;
							link = new int[]{xx, yy};
						}
					}
				}
			}

			skelip.setColor(Color.WHITE);
			skelip.drawLine(x, y, link[0], link[1]);
		}

		ImagePlus resultiplus = new ImagePlus("connected", skelip);
		resultiplus.show();
	}

}
