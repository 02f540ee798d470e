/*
 * Holds a width by height board of colour values in one row-major array and runs breadth-first
 * flood fills over it. Values below colors are free cells; a value of colors or more marks an
 * owned cell. fillRegion grows the region at (x, y) into a colour, then claims every cell that is
 * neither in that region nor reachable from (markX, markY) through other cells; countMoves runs
 * the same two passes without recolouring and returns a count. The flood methods share the queue,
 * visited and marked arrays, which each flood entry point clears first and which synchronized
 * keeps from interleaving.
 */
import java.util.Random;

public class Grid {
	private int[] cells;
	private int width;
	private int height;
	private int colors;
	/**
	 * Set when a cell is enqueued, so each cell enters the queue at most once.
	 */
	private boolean[] visited;
	private Random random;
	/**
	 * Cells reached by the last flood; fillRegion and countMoves act on what is left unmarked.
	 */
	private boolean[] marked;
	private int queueSize;
	private int queueHead;
	// Breadth-first queue of x,y pairs stored as bytes.
	private byte[] queue;

	public Grid(int width, int height, int colors, long seed) {
		this.cells = new int[width * height];
		this.width = width;
		this.height = height;
		this.colors = colors;
		this.visited = new boolean[width * height];
		this.marked = new boolean[width * height];
		// Two bytes per cell suffice because a cell is queued at most once; coordinates are stored
		// as bytes, so each must stay within 0 to 127.
		this.queue = new byte[this.width * this.height * 2];
		this.random = new Random(seed);
	}

	public synchronized void fillRegion(int x, int y, int color, int markX, int markY) {
		for(int i = 0; i < this.marked.length; ++i) {
			this.marked[i] = false;
		}

		this.clearVisited();
		// The current value at (x, y) is flooded together with plain color, and every reached cell
		// becomes color + colors.
		this.recolorRegion(this.getCell(x, y), color, x, y);
		this.clearVisited();
		// marked still holds the recoloured region, and this flood adds the cells reachable from
		// (markX, markY) without crossing it.
		this.markRegion(this.getCell(x, y), markX, markY);
		int owned = this.getCell(x, y);

		// Every remaining unmarked cell is enclosed and takes the region's owned value. Example: a
		// free pocket walled off by the region and the board edge becomes owned.
		for(int j = 0; j < this.marked.length; ++j) {
			if (!this.marked[j]) {
				this.cells[j] = owned;
			}
		}

	}

	private void markRegion(int baseColor, int markX, int markY) {
		// Walks from (markX, markY) through cells whose value differs from baseColor, marking
		// them; cells equal to baseColor stop the walk, and if the start cell equals it nothing is
		// marked.
		this.queueSize = 2;
		this.queueHead = 0;
		this.queue[0] = (byte)markX;
		this.queue[1] = (byte)markY;

		while(this.queueHead != this.queueSize) {
			byte x = this.queue[this.queueHead + 0];
			byte y = this.queue[this.queueHead + 1];
			int index = y * this.width + x;
			this.visited[index] = true;
			if (this.cells[index] != baseColor) {
				this.marked[index] = true;
				if (x - 1 >= 0 && !this.visited[index - 1]) {
					this.queue[this.queueSize++] = (byte)(x - 1);
					this.queue[this.queueSize++] = (byte)y;
					this.visited[index - 1] = true;
				}

				if (x + 1 < this.width && !this.visited[index + 1]) {
					this.queue[this.queueSize++] = (byte)(x + 1);
					this.queue[this.queueSize++] = (byte)y;
					this.visited[index + 1] = true;
				}

				if (y - 1 >= 0 && !this.visited[index - this.width]) {
					this.queue[this.queueSize++] = (byte)x;
					this.queue[this.queueSize++] = (byte)(y - 1);
					this.visited[index - this.width] = true;
				}

				if (y + 1 < this.height && !this.visited[index + this.width]) {
					this.queue[this.queueSize++] = (byte)x;
					this.queue[this.queueSize++] = (byte)(y + 1);
					this.visited[index + this.width] = true;
				}
			}

			this.queueHead += 2;
		}

	}

	public synchronized int countMoves(int x, int y, int color, int markX, int markY) {
		int i;
		for(i = 0; i < this.marked.length; ++i) {
			this.marked[i] = false;
		}

		this.clearVisited();
		// The count leaves cells unchanged, so (x, y) keeps its old value and markRegion is walled
		// only by cells with that value; the result adds the unmarked cells to the region size.
		int moves = this.countRegion(this.getCell(x, y), color, x, y);
		this.clearVisited();
		this.markRegion(this.getCell(x, y), markX, markY);

		for(i = 0; i < this.marked.length; ++i) {
			if (!this.marked[i]) {
				++moves;
			}
		}

		return moves;
	}

	public synchronized int nearestMarkedDistance(int x, int y, int color, int markX, int markY, int targetX, int targetY) {
		for(int i = 0; i < this.marked.length; ++i) {
			this.marked[i] = false;
		}

		this.clearVisited();
		// Only the marked set is used; the start cell always matches, so at least one cell is
		// marked and the result is never Integer.MAX_VALUE.
		this.countRegion(this.getCell(x, y), color, x, y);
		int nearest = Integer.MAX_VALUE;
		int index = 0;

		for(int iy = 0; iy < this.height; ++iy) {
			for(int ix = 0; ix < this.width; ++ix) {
				if (this.marked[index]) {
					int dwx = targetX - ix;
					dwx *= dwx;
					int dwy = targetY - iy;
					dwy *= dwy;
					// Squared distance, no square root. Example: marked cell (2, 3) and target (5,
					// 7) give 9 + 16 = 25.
					if (nearest > dwx + dwy) {
						nearest = dwx + dwy;
					}
				}

				++index;
			}
		}

		return nearest;
	}

	/**
	 * Fills rows with values below n, then separates the start cells (x, y) and (ax, ay) from
	 * same-coloured neighbours and stores both as owned.
	 */
	public synchronized void randomize(int n, int x, int y, int ax, int ay) {
		int index = 0;

		int i;
		for(int row = 0; row < this.height; ++row) {
			index = row * this.width;
			i = index + this.width;
			int previous = -1;

			while(index < i) {
				// Avoid repeating the previous color in the same row.
				int value;
				// Needs n of at least 2, since with one value the retry never ends. Example: n 4
				// and previous 2, draws of 2 then 1 store 1.
				do {
					int next = this.random.nextInt();
					if (next < 0) {
						next = -next;
					}

					value = next % n;
				} while(value == previous);

				previous = value;
				this.cells[index] = value;
				++index;
			}
		}

		// i now holds the start colour; each neighbour with the same value is bumped to the next
		// colour modulo colors. Example: with 6 colours a start of 5 turns matching neighbours to
		// 0.
		i = this.getCell(x, y);
		if (x > 0 && i == this.getCell(x - 1, y)) {
			this.setCell(x - 1, y, (i + 1) % this.colors);
		}

		if (x < this.width - 1 && i == this.getCell(x + 1, y)) {
			this.setCell(x + 1, y, (i + 1) % this.colors);
		}

		if (y > 0 && i == this.getCell(x, y - 1)) {
			this.setCell(x, y - 1, (i + 1) % this.colors);
		}

		if (y < this.height - 1 && i == this.getCell(x, y + 1)) {
			this.setCell(x, y + 1, (i + 1) % this.colors);
		}

		int ai = this.getCell(ax, ay);
		// The second start cell is moved off the first start's colour before its own neighbours
		// are checked.
		if (ai == i) {
			ai = (ai + 1) % this.colors;
			this.setCell(ax, ay, ai);
		}

		if (ax > 0 && ai == this.getCell(ax - 1, ay)) {
			this.setCell(ax - 1, ay, (ai + 1) % this.colors);
		}

		if (ax < this.width - 1 && ai == this.getCell(ax + 1, ay)) {
			this.setCell(ax + 1, ay, (ai + 1) % this.colors);
		}

		if (ay > 0 && ai == this.getCell(ax, ay - 1)) {
			this.setCell(ax, ay - 1, (ai + 1) % this.colors);
		}

		if (ay < this.height - 1 && ai == this.getCell(ax, ay + 1)) {
			this.setCell(ax, ay + 1, (ai + 1) % this.colors);
		}

		// Owned cells are stored as color + colors.
		this.setCell(x, y, i + this.colors);
		this.setCell(ax, ay, ai + this.colors);
	}

	public void setCell(int x, int y, int color) {
		this.cells[x + y * this.width] = color;
	}

	public int getCell(int x, int y) {
		return this.cells[x + y * this.width];
	}

	public int[] getCells() {
		// Returns the live array, so writes through it change the board.
		return this.cells;
	}

	public int countColor(int color) {
		int count = 0;

		for(int j = 0; j < this.cells.length; ++j) {
			// Exact match, so an owned cell counts under color + colors and not under its free
			// colour.
			if (this.cells[j] == color) {
				++count;
			}
		}

		return count;
	}

	public int getCellCount() {
		return this.width * this.height;
	}

	private void recolorRegion(int fromColor, int toColor, int markX, int markY) {
		this.queueSize = 2;
		this.queueHead = 0;
		this.queue[0] = (byte)markX;
		this.queue[1] = (byte)markY;

		while(this.queueHead != this.queueSize) {
			byte x = this.queue[this.queueHead + 0];
			byte y = this.queue[this.queueHead + 1];
			int index = y * this.width + x;
			this.visited[index] = true;
			// Cells equal to the region value or to the target colour join, and each is rewritten
			// at once to toColor + colors.
			if (this.cells[index] == fromColor || this.cells[index] == toColor) {
				this.marked[index] = true;
				this.cells[index] = toColor + this.colors;
				if (x - 1 >= 0 && !this.visited[index - 1]) {
					this.queue[this.queueSize++] = (byte)(x - 1);
					this.queue[this.queueSize++] = (byte)y;
					this.visited[index - 1] = true;
				}

				if (x + 1 < this.width && !this.visited[index + 1]) {
					this.queue[this.queueSize++] = (byte)(x + 1);
					this.queue[this.queueSize++] = (byte)y;
					this.visited[index + 1] = true;
				}

				if (y - 1 >= 0 && !this.visited[index - this.width]) {
					this.queue[this.queueSize++] = (byte)x;
					this.queue[this.queueSize++] = (byte)(y - 1);
					this.visited[index - this.width] = true;
				}

				if (y + 1 < this.height && !this.visited[index + this.width]) {
					this.queue[this.queueSize++] = (byte)x;
					this.queue[this.queueSize++] = (byte)(y + 1);
					this.visited[index + this.width] = true;
				}
			}

			this.queueHead += 2;
		}

	}

	/**
	 * Same walk as recolorRegion but leaves cells unchanged and returns how many matching cells
	 * were reached.
	 */
	private int countRegion(int fromColor, int toColor, int markX, int markY) {
		int count = 0;
		this.queueSize = 2;
		this.queueHead = 0;
		this.queue[0] = (byte)markX;
		this.queue[1] = (byte)markY;

		while(this.queueHead != this.queueSize) {
			byte x = this.queue[this.queueHead + 0];
			byte y = this.queue[this.queueHead + 1];
			int index = y * this.width + x;
			this.visited[index] = true;
			if (this.cells[index] == fromColor || this.cells[index] == toColor) {
				this.marked[index] = true;
				++count;
				if (x - 1 >= 0 && !this.visited[index - 1]) {
					this.queue[this.queueSize++] = (byte)(x - 1);
					this.queue[this.queueSize++] = (byte)y;
					this.visited[index - 1] = true;
				}

				if (x + 1 < this.width && !this.visited[index + 1]) {
					this.queue[this.queueSize++] = (byte)(x + 1);
					this.queue[this.queueSize++] = (byte)y;
					this.visited[index + 1] = true;
				}

				if (y - 1 >= 0 && !this.visited[index - this.width]) {
					this.queue[this.queueSize++] = (byte)x;
					this.queue[this.queueSize++] = (byte)(y - 1);
					this.visited[index - this.width] = true;
				}

				if (y + 1 < this.height && !this.visited[index + this.width]) {
					this.queue[this.queueSize++] = (byte)x;
					this.queue[this.queueSize++] = (byte)(y + 1);
					this.visited[index + this.width] = true;
				}
			}

			this.queueHead += 2;
		}

		return count;
	}

	private void clearVisited() {
		for(int i = 0; i < this.visited.length; ++i) {
			this.visited[i] = false;
		}

	}
}
