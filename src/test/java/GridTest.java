/*
 * Checks Grid's board rules on small hand-made boards and on many seeded random boards. board
 * writes a cell layout into the array that getCells returns on a fresh 4 by 3 grid, so each test
 * starts from an exact position. The tests compare fillRegion's result with countMoves's
 * prediction, check nearestMarkedDistance and check the colour rules randomize keeps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The board rules that play rests on. */
public class GridTest
{
	static Grid board(int [] cells)
	{
		Grid grid=new Grid(4,3,4,0);
		System.arraycopy(cells,0,grid.getCells(),0,cells.length);
		return grid;
	}

	/** Player at the top left (colour 0, owned 4), phone at the bottom right (colour 2, owned 6). */
	static Grid board()
	{
		return board(new int[] {4,1,3,1,
		                        1,1,1,1,
		                        2,2,2,6});
	}

	@Test
	public void fillTakesTheColourAndTheEnclosedCellsAndCountMovesPredictsIt()
	{
		Grid grid=board();
		// Colour 1 is owned as 5, which fits the existing pattern of colour 0 as 4 and colour 2 as
		// 6.
		grid.fillRegion(0,0,1,3,2);
		assertArrayEquals(new int[] {5,5,5,5,5,5,5,5,2,2,2,6},grid.getCells());

		// Putting a 3 at the right end of the middle row cuts the filled count from eight cells to
		// five.
		grid=board(new int[] {4,1,3,1,
		                      1,1,1,3,
		                      2,2,2,6});
		int [] before=grid.getCells().clone();
		assertEquals(5,grid.countMoves(0,0,1,3,2));
		// countMoves has to leave the board as it found it.
		assertArrayEquals(before,grid.getCells());
		grid.fillRegion(0,0,1,3,2);
		assertEquals(5,grid.countColor(5));
	}

	@Test
	public void nearestMarkedDistanceMeasuresFromTheGrownRegion()
	{
		assertEquals(1,board().nearestMarkedDistance(0,0,1,3,2,3,2));
		// The expected value is the sum of two squares, 3*3+2*2, which is 13.
		assertEquals(3*3+2*2,board().nearestMarkedDistance(0,0,2,3,2,3,2));
	}

	@Test
	public void randomizeKeepsTheCornersApartAndNoRowRepeatsItsLeftNeighbour()
	{
		for (long seed=0;seed<200;seed++)
		{
			// A 16 by 13 board, the game's size, built with 200 different seeds.
			Grid grid=new Grid(16,13,4,seed);
			grid.randomize(4,0,0,15,12);
			// Subtracts 4 from the owned corner values so they can be compared with the plain
			// colours of the cells beside them.
			int first=grid.getCell(0,0)-4, second=grid.getCell(15,12)-4;
			assertNotEquals(first,second);
			assertNotEquals(first,grid.getCell(1,0));
			assertNotEquals(first,grid.getCell(0,1));
			assertNotEquals(second,grid.getCell(14,12));
			assertNotEquals(second,grid.getCell(15,11));
			for (int y=0;y<13;y++)
				for (int x=1;x<16;x++)
				{
					// The corners' neighbours may have been moved off the corner's colour.
					boolean moved=(y==0 && x<=2) || (y==1 && x==1) || (y==11 && x==15) || (y==12 && x>=14);
					if (!moved)
						assertNotEquals(grid.getCell(x-1,y),grid.getCell(x,y));
				}
		}
	}
}
