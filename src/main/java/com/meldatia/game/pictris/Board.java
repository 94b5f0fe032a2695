package com.meldatia.game.pictris;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Builds a grid tiling and the pieces cut from it. In cells, -1 marks a free cell; any other value
 * is the type written by place or the group ID written by placeWith.
 */
public class Board {
	private ArrayList pieces = new ArrayList();
	private int [][] cells = null;
	/**
	 * Neighbour steps up, right, down and left, used by the flood fill.
	 */
	final int dCol []      = {             0, 1, 0, -1};
	final int dRow []      = {            -1, 0, 1,  0}; 
	ArrayList spare = new ArrayList();
	/**
	 * Every pattern index appears in exactly one of these two lists.
	 */
	int[] commonTypes = {1, 2, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
	int[] rareTypes = {3, 0, 7};
	private int rows;
	private int cols;
	private int nextGroup;
	
	private boolean isRunning(){
		return !Thread.currentThread().isInterrupted();
	}
	
	/**
	 * Copies each row, so the result shares no row arrays with g; null gives null.
	 */
	public static int[][] copyGrid(int[][] g){
		if(g == null){
			return null;
		} else {
			int[][] a = new int[g.length][];
			for(int i=0; i<g.length; i++){
				a[i] = g[i].clone();
			}
			return a;
			
		}
	}
	public Board(int rows, int columns){
		this.rows = rows;
		this.cols = columns;
	}
	/**
	 * Only rows 0 to rows - 4 are checked, and the argument is not read. A free cell is unfillable
	 * when no pattern anchored there fits.
	 */
	boolean hasUnfillableCell(int row){
		for(int i=0; i<rows - 3; i++){
			for(int j=0; j<cols; j++){
				if(cells[i][j] == -1 && noPieceFits(i,j)){
					return true;
				}
			}
		}
		return false;
	}
	boolean hasMultipleRegions(){
		return countRegions(cells) > 1;
	}
	/**
	 * Overwrites cells with both pieces drawn from their bounding-box corners, so whatever the
	 * grid held is lost. Where they overlap, p2's cells replace p1's.
	 */
	boolean leavesGap(Piece p1, Piece p2){
		//returns true if the two pieces, placed at their origin positions, touch each other.
		clearGrid();
		placeWith(p1.getTop(), p1.getLeft(), p1.getType(),0, true);
		placeWith(p2.getTop(), p2.getLeft(), p2.getType(),1, true);
		for(int i=0; i<rows; i++){
			for(int j=0; j<cols; j++){
				if(cells[i][j] == 0){
					//look at surrounding. if any cell belongs to the second piece, they touch.
					boolean touches = false;
					if(i > 0){
						if(cells[i-1][j] == 1){
							touches = true;
						}
					}
					if(i < rows-1){
						if(cells[i+1][j] == 1){
							touches = true;
						}
					}
					if(j > 0){
						if(cells[i][j-1] == 1){
							touches = true;
						}
					}
					if(j < cols-1){
						if(cells[i][j+1] == 1){
							touches = true;
						}
					}
					if(touches){
						return true;
					}
				}
			}
		}
		return false;
	}
	boolean isFull() {
		for(int i=0; i<rows; i++){
			for(int j=0; j<cols; j++){
				if (cells[i][j] == -1){
					return false;
				}
			}
		}
		return true;
	}
	boolean noPieceFits(int row, int column){
		String[] types = Piece.getPatterns();
		for(int i=0; i<types.length; i++){
			if(fits(row, column, i)){
				return false;
			}
		}
		return true;
	}
	boolean isFreeCell(int [][] a, int row, int column, boolean [][] visited){
		return (row >= 0 && row < rows && column >= 0 && column < cols && a[row][column] == -1 && !visited[row][column]);
	}
	/**
	 * column is the anchor where the pattern's offset cell lands: type 2 at column 5 covers
	 * columns 3 to 5. Every bounding-box cell, '0' cells included, must lie inside the grid.
	 */
	boolean fits(int row, int column, int type){
		//returns true if a piece fits on the given cell. will also return false if it pokes outside the grid.
		String p = Piece.getPattern(type);
		String [] lines = p.split(",");
		int offset = Piece.offsetOf(type);
		for(int i=0; i<lines.length; i++){
			for(int j=0; j<lines[i].length(); j++){
				int rowQ = i + row;
				int colQ = j + column - offset;
				if(rowQ < 0 || rowQ > rows-1 || colQ < 0 || colQ > cols - 1){
					return false;
				}
				if(lines[i].charAt(j) == '1' && cells[rowQ][colQ] != -1){
					//the cell is already taken.
					return false;
				}
			}
		}
		return true;
		
	}
	/**
	 * a needs at least one row; only the bottom and right edges are checked, so row and column
	 * must not be negative.
	 */
	boolean fitsIn(int row, int column, int type, int[][] a){
		//returns true if the piece, with its top-left corner at (row, column), fits into the free cells of a.
		Piece piece = new Piece(0, type, row, column);
		int h = piece.height();
		int w = piece.width();
		int aRows = a.length;
		int aCols = a[0].length;
		if(!(row + h <= aRows && column + w <= aCols)){
			return false;
		}
		String p = Piece.getPattern(type);
		String [] lines = p.split(",");
		for(int i=0; i<h; i++){
			for(int j=0; j<w; j++){
				if(lines[i].charAt(j) == '1' && a[row + i][column+j] != -1){
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Writes the type itself, which buildPieces later reads back to rebuild the pieces.
	 */
	void place(int row, int column, int type){
		//place a set of cells on the grid
		stamp(row, column, type, type, false, cells);
	}
	void placeWith(int top, int left, int type, int groupID, boolean asTopLeft){
		stamp(top, left, type, groupID, asTopLeft, cells);
	}
	/**
	 * No bounds check: call only where fits succeeded, or an index exception follows.
	 */
	void stamp(int row, int column, int type, int groupID, boolean asTopLeft, int [][] g){
		//place a set of cells on the grid. column is where the pattern's offset cell goes, or its left edge if asTopLeft is true.
		String p = Piece.getPattern(type);
		String [] lines = p.split(",");
		int offset = 0;
		if(!asTopLeft){
			offset = Piece.offsetOf(type);
		}
		for(int i=0; i<lines.length; i++){
			for(int j=0; j<lines[0].length(); j++){
				int rowQ = i + row;
				int colQ = j + column - offset;
				if(lines[i].charAt(j) == '1'){
					g[rowQ][colQ] = groupID;
				}
			}
		}
	}
	void clearGrid(){
		if(cells == null){
			cells = new int[rows][cols];
		}
		for(int i=0; i<rows; i++){
			for(int j=0; j<cols; j++){
				cells[i][j] = -1;
			}
		}
	}
	void renameGroup(int oldID, int newID){
		for(int i=0; i<pieces.size(); i++){
			if(((Piece)pieces.get(i)).getGroup() == oldID){
				((Piece)pieces.get(i)).setGroup(newID);
			}
		}
	}
	/**
	 * Only the other members move; the piece at pieceIndex is left to the caller.
	 */
	void moveGroup(int pieceIndex, int xOff, int yOff){
		//xOff, yOff: units of movement to shift the other pieces of the piece's group.
		int gID = ((Piece)pieces.get(pieceIndex)).getGroup();
		if(gID == -1){
			return;
		}
		ArrayList otherP = otherPiecesInGroup(pieceIndex, gID);
		for(int i=0; i<otherP.size(); i++){
			Piece p = (Piece) otherP.get(i);
			p.setX(p.getX() + xOff);
			p.setY(p.getY() + yOff);
		}
	}
	int getPieceCount(){
		return pieces.size();
	}
	/**
	 * Recursive depth-first fill; the recursion depth grows with the size of the free area.
	 */
	void fill(int[][] a, int row, int column, boolean[][] visited){
		//flood fill: mark all free cells connected to (row, column) as visited
		visited[row][column] = true;
		for(int i=0; i<dRow.length;i++){
			if(isFreeCell(a, row + dRow[i], column + dCol[i], visited)){
				fill(a, row + dRow[i], column + dCol[i], visited);
			}
		}
	}
	/**
	 * Every ordered pair is tested, and B snaps to A. joinLeeway bounds the X difference and
	 * snapLeeway the Y difference: origin X gap 100 against current gap 92 joins when joinLeeway
	 * is 8 or more. Each leavesGap call clears cells.
	 */
	void joinGroups(int joinLeeway, int snapLeeway){
		//go through all pieces and their neighbours, and join those that lie close enough to their original relative position.
		for(int i=0; i<pieces.size(); i++){
			Piece A = (Piece) pieces.get(i);
			for(int j=0; j<pieces.size(); j++){
				if(i == j){
					continue;
				}
				Piece B = (Piece) pieces.get(j);
				//calculate currPos and originPos differences
				if(leavesGap(A, B)){
					int currentXDiff = B.getX() - A.getX();
					int currentYDiff = B.getY() - A.getY();
					int originXDiff = B.getOriginX() - A.getOriginX();
					int originYDiff = B.getOriginY() - A.getOriginY();
					if(
							Math.abs(originXDiff - currentXDiff) <= joinLeeway && 
							Math.abs(originYDiff - currentYDiff) <= snapLeeway
					){
						//the currentPos may be tweaked so it seems like they're joined.
						B.setX(A.getX() + originXDiff);
						B.setY(A.getY() + originYDiff);
						//rename group IDs
						if(A.getGroup() == -1 && B.getGroup() == -1){
							A.setGroup(nextGroup);
							B.setGroup(nextGroup);
							nextGroup++;
						} else if(A.getGroup() == -1){
							A.setGroup(B.getGroup());
						} else if(B.getGroup() == -1){
							B.setGroup(A.getGroup());
						} else if(B.getGroup() != A.getGroup()) {
							// Merges B's whole group into A's by ID only; B's group mates keep
							// their positions.
							renameGroup(B.getGroup(), A.getGroup());
						}
					}
				}
			}
		}
	}
	/**
	 * Counts 4-connected areas of free cells; grid must be rows by cols.
	 */
	int countRegions(int[][] grid) {
		boolean [][] visited = new boolean[rows][cols];
		int regions = 0;
		for(int i=0; i<rows; i++){
			for(int j=0; j<cols; j++){
				if(grid[i][j] == -1 && !(visited[i][j])){
					fill(grid, i, j, visited);
					regions++;
				}
			}
		}
		return regions;
	}
	public void generate(){
		solve();
		buildPieces();
		
	}
	/**
	 * Must get the same anchor column given to place, since the offset is subtracted again.
	 */
	void unstamp(int row, int column, int type){
		String p = Piece.getPattern(type);
		String [] lines = p.split(",");
		int offset = Piece.offsetOf(type);
		for(int i=0; i<lines.length; i++){
			for(int j=0; j<lines[0].length(); j++){
				int rowQ = i + row;
				int colQ = j + column - offset;
				if(lines[i].charAt(j) == '1'){
					cells[rowQ][colQ] = -1;
				}
			}
		}
	}
	/**
	 * The row-major scan meets each piece first at its anchor cell, the first '1' of its top row,
	 * so subtracting the offset gives the bounding-box left. The whole piece is then cleared so
	 * its other cells are not read again. Relies on cells holding types as written by place. Piece
	 * IDs equal their list index.
	 */
	void buildPieces() {
		// time to process the current grid and generate pieces.
	
		pieces.clear();
		for(int row = 0; row < rows; row++){
			for(int col = 0; col < cols; col++){
				if(cells[row][col] != -1){
					Piece p = new Piece(pieces.size(), cells[row][col], row, col - Piece.offsetOf(cells[row][col]) );
					pieces.add( p );
					//clear the cell and the rest of the piece
					unstamp(row, col, p.getType());
				}
				
			}
		}
	}
	/**
	 * Throws when there are no pieces. The first remaining piece of each group is the reference:
	 * every other member moves to its x/y plus their origin difference, then leaves remaining so
	 * each group is aligned once.
	 */
	public void alignGroups(){
		ArrayList remaining = (ArrayList)pieces.clone();
		ArrayList roundPieces = new ArrayList();
		do {
			Piece p = (Piece)remaining.remove(0);
			int gID = p.getGroup();
			if(gID != -1){
				//align remaining pieces with matching group IDs. these will be removed from remaining.
				int pX = p.getX();
				int pY = p.getY();
				roundPieces.clear();
				for(Iterator m = remaining.iterator(); m.hasNext();){
					Piece r = (Piece)m.next();
					if (r.getGroup() == gID){
						roundPieces.add(r);
						int xOff = r.getOriginX() - p.getOriginX();
						int yOff = r.getOriginY() - p.getOriginY();
						r.setX(pX + xOff);
						r.setY(pY + yOff);
					}
				}
				remaining.removeAll(roundPieces);
			}
			
		} while(!remaining.isEmpty());
	}
	/**
	 * The first pass fills rows 0 to rows - 5 greedily, rejecting a placement that leaves an
	 * unfillable cell; the second fills the rest with backtracking. An incomplete grid restarts
	 * the whole solve, which otherwise stops only on thread interrupt, leaving the grid partial.
	 */
	void solve(){
		//solve the grid by slamming pieces into its cells individually.
		int placedCount = 0;
		clearGrid();
		int lastPlacedType = -1;
		// The isRunning checks let an interrupt on the generating thread stop the search.
		for(int i=0; i<rows - 4 && isRunning(); i++){
			for(int j=0; j<cols && isRunning(); j++){
				if(cells[i][j] == -1){
					ArrayList ol = shuffledTypes(lastPlacedType);
					for(int k=0; k<ol.size() && isRunning(); k++){
						int type = (Integer)ol.get(k);
						if(fits(i, j, type)){
							place(i, j, type);
							
							if(!hasUnfillableCell(i)){
								placedCount++;
								lastPlacedType = type;
								break;
							} else {
								unstamp(i, j, type);
							}
						}
					}
				}
			}
		}
		
		//second pass: fill the remaining rows, backtracking when a placement splits the free area.
		int [][]savedGrid = copyGrid(cells);
		ArrayList solutionPieces = new ArrayList();
		solutionPieces.clear();
		cells = copyGrid(savedGrid);
		int i = rows - 4; //start at the topleft of the maximum possible area.
		if (i < 0)
			i = 0;
		int j = 0;
		lastPlacedType = -1;
		boolean moved = false;
		int runCount = 0;
		// Caps loop iterations, revisits after backtracking included: a 10 by 8 board with 12
		// first-pass pieces gives 68.
		int maxRuns = rows * cols - placedCount;
		
nextCell:
		while(i < rows && j < cols && runCount < maxRuns && isRunning()){
			moved = false;
			runCount++;
			if(cells[i][j] == -1){
				ArrayList ol = shuffledTypes(lastPlacedType);
				for(int k=0; k<ol.size() && isRunning(); k++){
					int type = (Integer)ol.get(k);
					if(fits(i, j, type)){
						place(i, j, type);
						// does it, or did it already create n region > 1? if true, skip.
						if(hasMultipleRegions()){
							unstamp(i, j, type);
						} else {
							lastPlacedType = type;
							// top and left hold the anchor cell here, not the bounding-box corner,
							// because the backtrack restarts at it and unstamps from it.
							Piece p = new Piece(solutionPieces.size(), type, i, j);
							solutionPieces.add(p);
							moved = true;
							break;
						}
					} 
				} 
				if (moved){
					if(i == rows - 1 && j == cols - 1){
						break nextCell;
					} else if (j == cols - 1){
						i++;
						j = 0;
						continue nextCell;
					} else{
						j++;
					}
				} else if(solutionPieces.isEmpty()){
					break nextCell;
				} else {
					//backtrack: remove the last placed piece and retry from its cell.
					Piece p = (Piece)solutionPieces.remove(solutionPieces.size() - 1);
					i = p.getTop();
					j = p.getLeft();
					unstamp(i, j, p.getType());
					continue nextCell;
					
				}
			} else {
				if (i == rows - 1 && j == cols - 1){
					break nextCell;
				}	else if (j == cols - 1){
					i++;
					j = 0;
				}	else {
					j++;
				}
				
				
			}
		}
		if(!isFull()){
			if(isRunning()){
				solve();
			}
			
		}
		
	}
	Piece getPiece(int index){
		return (Piece)pieces.get(index);
	}
	public int getGroupLeft(int index){
		// return the lowest left column of the pieces in its group. if not in a group, return its own left column.
		Piece p = (Piece) pieces.get(index);
		int gID = p.getGroup();
		if (gID == -1){
			return p.getLeft();
		}
		int lowestX = p.getLeft();
		for(int q=0; q<pieces.size(); q++){
			Piece r = (Piece) pieces.get(q);
			if(r.getGroup() == gID && r.getLeft() < lowestX){
				lowestX = r.getLeft();
			}
		}
		return lowestX;
	}
	public int getLeftOffset(int index) {
		Piece p = ((Piece) pieces.get(index));
		return p.getLeft() - getGroupLeft(index);
		
	}
	public int getTopOffset(int index) {
		Piece p = ((Piece) pieces.get(index));
		return p.getTop() - getGroupTop(index);
		
	}
	public int getXOffset(int index) {
		Piece p = ((Piece) pieces.get(index));
		return p.getX() - getGroupX(index);
		
	}
	public int getYOffset(int index) {
		Piece p = ((Piece) pieces.get(index));
		return p.getY() - getGroupY(index);
	}
	ArrayList piecesInGroup(int gID){
		//returns a list of integers describing the indices of the pieces in this group.
		ArrayList returnL = new ArrayList();
		for(int i=0; i<pieces.size();i++){
			if(((Piece)pieces.get(i)).getGroup() == gID){
				returnL.add(Integer.valueOf(i));
			}
		}
		return returnL;
	}
	public int getGroupTop(int index){
		// return the lowest top row of the pieces in its group. if not in a group, return its own top row.
		Piece p = (Piece) pieces.get(index);
		int gID = p.getGroup();
		if (gID == -1){
			return p.getTop();
		}
		int lowestY = p.getTop();
		for(int q=0; q<pieces.size(); q++){
			Piece r = (Piece) pieces.get(q);
			if(r.getGroup() == gID && r.getTop() < lowestY){
				lowestY = r.getTop();
			}
		}
		return lowestY;
	}
	/**
	 * Bounds come from grid top/left, not from x/y.
	 */
	int[] groupSize(int index){
		//return the height and width of its group. if none, return the size of the piece itself.
		Piece p = (Piece) pieces.get(index);
		int top = p.getTop(); int bot = p.getBottom(); int left = p.getLeft(); int right = p.getRight();
		int gID = p.getGroup();
		if(gID != -1) {
			for(int i=0; i<pieces.size();i++){
				Piece q = (Piece) pieces.get(i);
				if(i != index && q.getGroup() == gID){
					if(q.getTop() < top){
						top = q.getTop();
					}
					if(q.getBottom() > bot){
						bot = q.getBottom();
					}
					if(q.getLeft() < left){
						left = q.getLeft();
					}
					if(q.getRight() > right){
						right = q.getRight();
					}
				}
			}
		}
		int [] retArr = {bot - top, right - left};
		return retArr;
		
	}
	public int getGroupX(int index){
		// return the X-pos of the piece with the lowest X pos in its group. if not in a group, return X.
		Piece p = (Piece) pieces.get(index);
		int gID = p.getGroup();
		if (gID == -1){
			return p.getX();
		}
		int lowestX = p.getX();
		for(int q=0; q<pieces.size(); q++){
			Piece r = (Piece) pieces.get(q);
			if(r.getGroup() == gID && r.getX() < lowestX){
				lowestX = r.getX();
			}
		}
		return lowestX;
	}
	public int getGroupY(int index){
		// return the Y-pos of the piece with the lowest Y pos in its group. if not in a group, return Y.
		Piece p = (Piece) pieces.get(index);
		int gID = p.getGroup();
		if (gID == -1){
			return p.getY();
		}
		int lowestY = p.getY();
		for(int q=0; q<pieces.size(); q++){
			Piece r = (Piece) pieces.get(q);
			if(r.getGroup() == gID && r.getY() < lowestY){
				lowestY = r.getY();
			}
		}
		return lowestY;
	}

	public int getCols() {
		return cols;
	}

	public int getRows() {
		return rows;
	}
	/**
	 * 1000 is a start value that assumes a smaller grid; with no piece in gID the result is
	 * {-1000, -1000}.
	 */
	int[] groupExtent(int gID){
		//return the height and width spanned by the pieces of the given group.
		int top = 1000;
		int left = 1000;
		int bottom = 0;
		int right = 0;

		for(int i=0; i<pieces.size();i++){
			Piece q = (Piece) pieces.get(i);
			if(q.getGroup() == gID){
				if(q.getTop() < top){
					top = q.getTop();
				}
				if(q.getLeft() < left){
					left = q.getLeft();
				}
				if(q.getBottom() > bottom){
					bottom = q.getBottom();
				}
				if(q.getRight() > right){
					right = q.getRight();
				}
			}
		}
		int [] retArr = {bottom - top, right - left};
		return retArr;
	}
	public int countGroups() {
		//returns the amount of groups, plus the amount of ungrouped pieces.
		ArrayList groups = new ArrayList();
		int noGroup = 0;
		for(Iterator m = pieces.iterator(); m.hasNext();){
			Piece p = (Piece)m.next();
			Integer i = p.getGroup();
			if(i == -1){
				noGroup++;
			} else {
				if(!groups.contains(i)){
					groups.add(i);
				}
			}
		}
		return noGroup + groups.size();
	}

	/**
	 * With gID -1 this returns every other ungrouped piece.
	 */
	public ArrayList otherPiecesInGroup(int index, int gID) {
		ArrayList groupInts = new ArrayList();
		for(int i=0; i<pieces.size();i++){
			if(i != index && ((Piece)pieces.get(i)).getGroup() == gID){
				groupInts.add(pieces.get(i));
			}
		}
		return groupInts;
	}
	/**
	 * Types 3, 0 and 7 follow the 16 shuffled ones in that order, so they are tried only after
	 * every common type fails. prev goes after them, so the type just placed is tried last.
	 */
	ArrayList shuffledTypes(int prev){
		//returns an ArrayList with the non-rare pieces shuffled, and the rare pieces at the tail end.
		ArrayList typeList = new ArrayList();
		for(int i=0; i<commonTypes.length; i++){
			typeList.add(commonTypes[i]);
		}
		Collections.shuffle(typeList);
		for(int i=0; i<rareTypes.length; i++){
			typeList.add(rareTypes[i]);
		}
		if(prev != -1){
			//set prev at the tail end.
			typeList.remove((Integer)prev);
			typeList.add((Integer)prev);
		}
		return typeList;
	}
	/**
	 * Format is rows|cols|piece;piece..., each piece in Piece.toString form. Grid contents are not
	 * saved.
	 */
	public String toString(){
		return rows + "|" + cols + "|" + TextUtils.join(";",pieces);
	}

	/**
	 * Restores pieces only; cells start all free, and new groups get IDs above the restored ones.
	 */
	public Board(String s){
		String[] parts = s.split("\\|");
		rows = Integer.parseInt(parts[0]);
		cols = Integer.parseInt(parts[1]);
		clearGrid();
		String[] pieceParts = parts[2].split(";");
		pieces.clear();
		for(String part : pieceParts){
			Piece p = new Piece(part);
			pieces.add(p);
			nextGroup = Math.max(nextGroup, p.getGroup() + 1);
		}
		
	}
}
