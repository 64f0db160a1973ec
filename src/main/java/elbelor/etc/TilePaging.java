/*
 * Tracks a cursor over itemCnt items shown as a grid of tw columns by th rows per page, and
 * derives page, row and tile positions from it. Movement methods change itemCur alone and keep it
 * within 0..itemCnt-1 where they test bounds; pages count from 1, the other positions from 0.
 */
package elbelor.etc;

import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TilePaging {
	
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	private int tw = 1;
	private int th = 1;
	private int itemCur = 0;
	private int itemCnt = 0;

	private boolean bEnableLog = false;
	
	public int getTileW() {	return tw; }
	
	public int getTileH() { return th; }
	
	/**
	 * A grid with a zero side counts as one tile, so the divisions below never divide by zero.
	 */
	public int getTileCnt() { return (tw*th==0)?(1):(tw*th); }
	
	public int getTileCur() { return itemCur % getTileCnt(); }
	
	public int getScrollCur()	{ return itemCur / Math.max(1,tw); }
		
	/**
	 * Ceiling division: 10 items at tw 3 give 4 rows. A tw of 0 counts as 1.
	 */
	public int getScrollCnt()	{ return (itemCnt + Math.max(1,tw) -1)/Math.max(1,tw) ; }
	
	public int getItemCur() { return itemCur; } 
	
	public int getItemCnt() { return itemCnt; } 
		
	/**
	 * Example: tw 3, th 2 gives 6 tiles; itemCur 8 is on page 2, whose first item is 6, at tile 2.
	 */
	public int getItemBeg() { return (getPageCur()-1)*getTileCnt(); } 
	
	public int getPageCur() { return (itemCur / getTileCnt()) +1; }
	
	/**
	 * Zero items still make one page; 12 items at 6 a page give 2 pages and 13 give 3.
	 */
	public int getPageCnt() { return Math.max(1,((itemCnt-1) / getTileCnt()) +1); }
	
	public boolean isLastPage() { return (getPageCur() == getPageCnt()); } 
	
	/**
	 * Example: 13 items at 6 a page leave 1 item on the last page, while 12 leave 0 and so count
	 * as a full 6.
	 */
	public int getPageHasItemCnt() {
		if (!isLastPage()) return getTileCnt();
		int rest = itemCnt % getTileCnt();
		// a full last page leaves no remainder
		return (rest == 0 && itemCnt > 0) ? getTileCnt() : rest;
	}
	
	/**
	 * n is an offset within the current page; the result is clamped to the item range.
	 */
	public void setTileCurInPage(int n) { 
		itemCur = getItemBeg() + n;
		if (itemCur <0) { itemCur = 0; }
		else if (itemCur >= itemCnt) { itemCur = itemCnt - 1; }
	} 
	
	public TilePaging() {
	}
	
	public TilePaging(int w, int h) {
		this.tw = w;
		this.th = h;
	}
	
	public void setTile(int w, int h) {
		this.tw = w;
		this.th = h;
	}
	
	/**
	 * A negative cur leaves the cursor unchanged, and cur is not clamped against n.
	 */
	public void setItemCnt(int n, int cur) { 
		this.itemCnt = n; 
		if (cur >= 0) this.itemCur = cur;
	} 
	
	public void setItemCur(int n) { this.itemCur = n; } 
	
	public void incItemCur() {
		if (this.itemCur < this.itemCnt -1) this.itemCur++;
	}
	
	public void decItemCur() {
		if (this.itemCur >0) this.itemCur--;
	}

	public void dn() {
		if (bEnableLog) log.trace("before dn : {}", toString());
		int inc = Math.max(1,tw);
		// Moves down one row; nothing happens when that would pass the last item.
		if (getItemCur()+inc < getItemCnt())	itemCur += inc;
		if (bEnableLog) log.trace("after dn : {}", toString());
	}

	public void up() {
		if (bEnableLog) log.trace("before up : {}", toString());
		int inc = Math.max(1,tw);
		if (getItemCur()-inc >=0) 	itemCur -= inc;
		if (bEnableLog) log.trace("after up : {}", toString());
	}
	
	public void pgDn() {
		if (bEnableLog) log.trace("before pgDn : {}", toString());
		int inc = Math.max(1,getTileCnt()) ;
		int incrow = Math.max(1,tw);
		
		// Example: 6 tiles, tw 3, 13 items, cursor 9: 15 is past the end, so it moves one row to
		// 12.
		if (getItemCur()+inc < getItemCnt()) itemCur += inc;
		else if (getItemCur() + incrow < getItemCnt()) 	itemCur += incrow;
		
		if (bEnableLog) log.trace("after pgDn : {}", toString());
	} 
	
	public void pgUp() {
		if (bEnableLog) log.trace("before pgUp : {}", toString());
		int inc = Math.max(1,getTileCnt());
		int incrow = Math.max(1,tw);
		
		// Past the first page it moves back a full page, clamped at 0; on the first page it moves
		// one row.
		if (getPageCur() > 1) {
			itemCur -= inc;
			if (itemCur <0) itemCur = 0;
		}
		else if (getItemCur()-incrow >= 0) 	itemCur -= incrow;
		if (bEnableLog) log.trace("after pgUp : {}", toString());
	} 

	public void home() {
		itemCur = 0;
	}
	
	public void end() {
		// With zero items this sets the cursor to -1.
		itemCur = getItemCnt() -1;
	}	
	
	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(", ");
		sj.add("Layout: " + Integer.toString(tw) + "x" + Integer.toString(th));
		sj.add("Item: " + Integer.toString(itemCur) + "/" + Integer.toString(itemCnt));
		sj.add("Tile: " + Integer.toString(getTileCur()) + "/" + Integer.toString(getTileCnt()));
		sj.add("Scroll: " + Integer.toString(getScrollCur()) + "/" + Integer.toString(getScrollCnt()));
		sj.add("Page: " + Integer.toString(getPageCur()) + "/" + Integer.toString(getPageCnt()));
		sj.add("isLastPage:" + ((isLastPage())?("Y"):("N")));
		return sj.toString();	
	}
}
