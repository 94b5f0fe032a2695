/*
 * Holds one puzzle piece: a shape index into a fixed table of patterns, the grid cell where its
 * bounding box sits (top, left), an origin and a current x/y position, and a group ID. Static
 * lookups give a shape's pattern and offset. Instance methods derive its width, height and
 * exclusive right/bottom edges, and render its cut-out image. toString and the String constructor
 * round-trip the same nine fields.
 */
package com.meldatia.game.pictris;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Piece implements Comparable {
	/**
	 * Rows are separated by commas, '1' is an occupied cell and '0' a hole; every row in a pattern
	 * has the same length, so width() can read row 0.
	 */
	private static final String[] patterns = new String[] {
		"1111",				//0
		"100,111",			//1
		"001,111",			//2
		"11,11",			//3
		"011,110",			//4
		"010,111",			//5
		"110,011",			//6
		"1,1,1,1",			//7
		"11,10,10", 		//8
		"10,10,11", 		//9
		"10,11,01", 		//10
		"10,11,10", 		//11
		"01,11,10", 		//12
		"111,001",  		//13
		"111,100",   	 	//14
		"111,010",  		//15
		"01,01,11",  		//16
		"11,01,01",  		//17
		"01,11,01"			//18
	};
	/**
	 * One entry per pattern: the index of the first '1' in that pattern's top row, e.g. type 2
	 * "001,111" gives 2.
	 */
	private static final int[] offsets = new int[] {
		0, 0, 2,
		0, 1, 1,
		0, 0, 0,
		0, 0, 0,
		1, 0, 0,
		0, 1, 0,
		1
	};
	private int id;
	private int type;
	private int top;
	private int left;
	private int originX = 0;
	private int originY = 0;
	private int x = 0;
	private int y = 0;
	/**
	 * -1 means the piece belongs to no group.
	 */
	private int group = -1;
	
	public Piece(int id, int type, int top, int left) {
		this.id = id;
		this.type = type;
		this.top = top;
		this.left = left;
	}
	
	@Override
	public int compareTo(Object another) {
		Piece otherPiece = (Piece) another;
		Integer myVal = this.getType();
		Integer theirValue = otherPiece.getType();
		return myVal.compareTo(theirValue);
	}
	
	public static int offsetOf(int type){
		return offsets[type];
	}
	
	public static String[] getPatterns(){
		return patterns;
	}
	public static String getPattern(int type){
		return patterns[type];
	}
	public int getGroup() {
		return group;
	}
	public int getLeft() {
		return left;
	}
	int width(){
		String [] rows = patterns[type].split(",");
		return rows[0].length();
	}
	

	int height(){
		String [] rows = patterns[type].split(",");
		return rows.length;
	}
	public int getId() {
		return id;
	}
	/**
	 * Edges are exclusive: type 8 (width 2) at left 3 gives right 5.
	 */
	int getRight(){
		return getLeft() + width();
	}
	int getBottom(){
		return getTop() + height();
	}
	public int getOriginX() {
		return originX;
	}
	public int getOffset() {
		return offsets[type];
	}
	/**
	 * Tile size is the source size divided by the grid, e.g. 400x300 over 4 columns and 3 rows
	 * gives 100x100 tiles, so type 1 yields a 300x200 image. Each '1' cell is copied from (top+i,
	 * left+j), holes stay transparent, and fgBmp is stretched over the whole box.
	 */
	public Bitmap render(Bitmap bmp, int rows, int columns, Bitmap fgBmp){
		String [] bit = patterns[type].split(",");
		int tileWidth = bmp.getWidth() / columns;
		int tileHeight = bmp.getHeight() / rows;
		int width = bit[0].length() * tileWidth;
		int height = bit.length * tileHeight;
		Bitmap newbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newbmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		for(int i=0; i< bit.length; i++){
			for(int j= 0; j<bit[0].length(); j++){
				if(bit[i].charAt(j) == '1'){
					canvas.drawBitmap(bmp, new Rect( (left+j) * tileWidth, (top + i) * tileHeight, (left + j + 1) * tileWidth, (top + i + 1) * tileHeight),
							new Rect( j * tileWidth,i * tileHeight, (j + 1) * tileWidth, (i + 1) * tileHeight), paint);
				}
				
			}
		}
		canvas.drawBitmap(fgBmp, null, new Rect(0,0,width, height), paint);
		return newbmp;
	}
	public int getTop() {
		return top;
	}
	public int getOriginY() {
		return originY;
	}
	public int getType() {
		return type;
	}
	public int getX() {
		return x;
	}
	public int getY() {
		return y;
	}
	/**
	 * A row or column outside the pattern ends in the catch and gives false.
	 */
	boolean isHole(int row, int column){
		String [] rows = patterns[type].split(",");
		try{
			return rows[row].charAt(column) == '0';
		} catch(Exception e){
			return false;
		}
	}
	public void setGroup(int group) {
		this.group = group;
	}
	public void setOriginX(int originX) {
		this.originX = originX;
	}
	public void setOriginY(int originY) {
		this.originY = originY;
	}
	public void setX(int x) {
		this.x = x;
	}
	
	public void setPosition(int x, int y){
		this.x = x;
		this.y = y;
	}
	public void setY(int y) {
		this.y = y;
	}
	/**
	 * Expects the nine fields in toString's order; fewer fields or a non-number throws.
	 */
	public Piece(String asString){
		String []parts = asString.split(",");
		id = Integer.parseInt(parts[0]);
		type = Integer.parseInt(parts[1]);
		top = Integer.parseInt(parts[2]);
		left = Integer.parseInt(parts[3]);
		originX = Integer.parseInt(parts[4]);
		originY = Integer.parseInt(parts[5]);
		x = Integer.parseInt(parts[6]);
		y = Integer.parseInt(parts[7]);
		group = Integer.parseInt(parts[8]);
	}
	@Override
	public String toString() {
		return "" + id + "," + type + "," + top + "," + left + "," + originX + "," + originY + "," + x + "," + y + "," + group;
	}

}
