/*
 * Checks Board and Piece without a screen. generate must tile rows x cols exactly with four-cell
 * pieces. fits and fitsIn must respect edges and taken cells. joinGroups must merge pieces whose
 * positions match their relative origins within the given leeway and snap them. A board must also
 * survive toString and the String constructor. Boards built from strings use the same form that
 * toString writes, as the round trip shows.
 */
package com.meldatia.game.pictris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Board and Piece rules that play rests on. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	@Test
	public void generateTilesTheGridExactlyWithTheNineteenPatterns() {
		// These sizes have 20, 48 and 88 cells, all divisible by four, as each piece covers four
		// cells.
		int[][] sizes = { { 5, 4 }, { 8, 6 }, { 11, 8 } };
		for (int[] size : sizes) {
			Board board = new Board(size[0], size[1]);
			board.generate();
			assertEquals(size[0] * size[1] / 4, board.getPieceCount());
			// The grid counts how many pieces cover each cell. Holes inside a piece's box are not
			// counted.
			int[][] grid = new int[size[0]][size[1]];
			for (int i = 0; i < board.getPieceCount(); i++) {
				Piece piece = board.getPiece(i);
				assertTrue(piece.getType() >= 0 && piece.getType() < Piece.getPatterns().length);
				assertEquals(i, piece.getId());
				for (int r = 0; r < piece.height(); r++)
					for (int c = 0; c < piece.width(); c++)
						if (!piece.isHole(r, c)) grid[piece.getTop() + r][piece.getLeft() + c]++;
			}
			for (int[] row : grid)
				for (int cell : row) assertEquals(1, cell); // every cell once
		}
	}

	@Test
	public void fitsAndFitsInStopAtTheEdgesAndAtTakenCells() {
		// The board is 3 rows by 4 columns, so pattern 0, 1111, fits only starting at column 0.
		Board board = new Board(3, 4);
		board.clearGrid();
		assertTrue(board.fits(0, 0, 0));   // 1111 spans the row
		assertFalse(board.fits(0, 1, 0));  // pokes out on the right
		assertFalse(board.fits(0, 0, 2));  // 001,111 anchored at column 0 starts at -2
		assertTrue(board.fits(0, 2, 2));
		assertFalse(board.fits(2, 0, 1));  // 100,111 pokes out at the bottom
		// After place, row 0 is taken, so the same pattern one row down fits instead.
		board.place(0, 0, 0);
		assertFalse(board.fits(0, 0, 3));
		assertTrue(board.fits(1, 0, 3));

		// fitsIn checks against the grid it is given, where -1 marks a free cell, instead of the
		// board.
		int[][] free = { { -1, -1 }, { -1, 7 } };
		assertTrue(board.fitsIn(0, 0, 8, new int[][] { { -1, -1 }, { -1, 7 }, { -1, 7 } })); // 11,10,10
		assertFalse(board.fitsIn(0, 0, 3, free)); // 11,11 meets the taken cell
		assertFalse(board.fitsIn(0, 1, 0, free)); // too wide
		assertFalse(board.fitsIn(1, 0, 7, free)); // too tall
	}

	/** Two 1111 pieces, one above the other, at positions 100,100 and x, y; origins 0,0 and 0,50. */
	static Board twoRows(int x, int y) {
		return new Board("2|4|0,0,0,0,0,0,100,100,-1;1,0,1,0,0,50," + x + "," + y + ",-1");
	}

	@Test
	public void joinGroupsJoinsWithinItsLeewayAndSnaps() {
		// Piece 1 lies 8, 45 from piece 0 against origins 0, 50. 8 is within leeway 8 and 5 within
		// leeway 5, so the two join and piece 1 snaps to 100, 150.
		Board near = twoRows(108, 145);
		near.joinGroups(8, 5);
		assertEquals(1, near.countGroups());
		assertEquals(100, near.getPiece(1).getX());
		assertEquals(150, near.getPiece(1).getY());

		// An x offset of 9 is one past the leeway, so nothing joins or moves.
		Board far = twoRows(109, 150);
		far.joinGroups(8, 5);
		assertEquals(2, far.countGroups());
		assertEquals(109, far.getPiece(1).getX());

		Board apart = new Board("4|4|0,0,0,0,0,0,0,0,-1;1,0,1,0,0,50,0,200,-1;2,0,2,0,0,100,0,100,-1;3,0,3,0,0,150,0,300,-1");
		apart.joinGroups(0, 0); // neighbours lie away from their places
		assertEquals(4, apart.countGroups());
	}

	@Test
	public void joinGroupsMergesTwoGroupsAndAlignGroupsMovesMembersToTheFirst() {
		// Pieces 0 and 1 are group 5, and pieces 2 and 3 are group 6. Piece 2 lies 52 below piece
		// 1 against 50 in the origins, which is within leeway 4, so the two groups merge.
		Board board = new Board("4|4|0,0,0,0,0,0,10,10,5;1,0,1,0,0,50,10,60,5;2,0,2,0,0,100,10,112,6;3,0,3,0,0,150,10,162,6");
		board.joinGroups(4, 4);
		assertEquals(1, board.countGroups());
		board.getPiece(3).setPosition(90, 90);
		// alignGroups puts every member back at its origin offset from the group's first piece,
		// here piece 0 at 10, 10, which undoes the move of piece 3.
		board.alignGroups();
		for (int i = 0; i < 4; i++) {
			assertEquals(10, board.getPiece(i).getX());
			assertEquals(10 + 50 * i, board.getPiece(i).getY());
		}
	}

	@Test
	public void aRestoredBoardGivesNewJoinsANewGroup() {
		// Pieces 0 and 1 already carry group 0. Pieces 2 and 3 are ungrouped and match each
		// other's origins but lie far from 0 and 1. Their join must get a group other than the
		// restored 0.
		Board board = new Board("4|4|0,0,0,0,0,0,0,0,0;1,0,1,0,0,50,0,50,0;2,0,2,0,0,100,0,300,-1;3,0,3,0,0,150,0,350,-1");
		board.joinGroups(4, 4);
		assertEquals(2, board.countGroups());
		assertNotEquals(board.getPiece(0).getGroup(), board.getPiece(2).getGroup());
		assertEquals(300, board.getPiece(2).getY());
	}

	@Test
	public void toStringAndNewBoardRoundTrip() {
		Board board = new Board(8, 6);
		board.generate();
		// A changed position and group show that these fields are written and read back.
		board.getPiece(1).setPosition(33, 44);
		board.getPiece(2).setGroup(3);
		Board copy = new Board(board.toString());
		assertEquals(board.toString(), copy.toString());
		assertEquals(8, copy.getRows());
		assertEquals(6, copy.getCols());
	}
}
