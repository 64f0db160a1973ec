/*
 * Checks TilePaging's grid arithmetic. Each test sets a layout of columns by rows and an item
 * count with a current item, then moves through the grid. After each move it compares the current
 * item, row, page, first item of the page and number of items on that page through assertAt.
 */
package elbelor.etc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TilePagingTest {

    /** item, row, page, first item of the page, items on the page */
    static void assertAt(TilePaging paging, int item, int row, int page, int itemBeg, int pageItems) {
        assertEquals(item, paging.getItemCur(), "item");
        assertEquals(row, paging.getScrollCur(), "row");
        assertEquals(page, paging.getPageCur(), "page");
        assertEquals(itemBeg, paging.getItemBeg(), "first item of the page");
        assertEquals(pageItems, paging.getPageHasItemCnt(), "items on the page");
    }

    @Test
    void rowsPagesAndMovesOnAThreeByTwoGridOfTenItems() {
        TilePaging paging = new TilePaging(3, 2);
        paging.setItemCnt(10, 1);
        // Ten items in 3 columns need ceil(10/3) = 4 rows, and 4 rows at 2 rows per page give 2
        // pages.
        assertEquals(4, paging.getScrollCnt());
        assertEquals(2, paging.getPageCnt());
        assertAt(paging, 1, 0, 1, 0, 6);
        assertFalse(paging.isLastPage());

        paging.dn();
        // dn keeps the column and goes down one row, so item 1 + 3 columns = 4, in row 1.
        assertAt(paging, 4, 1, 1, 0, 6);
        paging.pgUp();
        assertAt(paging, 1, 0, 1, 0, 6);
        paging.pgDn();
        // A page holds 3 x 2 = 6 items, so pgDn goes from item 1 to 7. The last page starts at
        // item 6 and holds 10 - 6 = 4 items.
        assertAt(paging, 7, 2, 2, 6, 4);
        assertTrue(paging.isLastPage());
        // The tile is the item's place within its page: 7 - 6 = 1.
        assertEquals(1, paging.getTileCur());
        paging.pgDn();
        assertAt(paging, 7, 2, 2, 6, 4);
        // Going down from item 7 would reach item 10, past the last item 9, so both moves leave
        // the position as it was.
        paging.dn();
        paging.dn();
        assertAt(paging, 7, 2, 2, 6, 4);
        paging.pgUp();
        // Going back a page takes item 7 to item 1, keeping column 1. A further up on row 0 stays
        // put.
        assertAt(paging, 1, 0, 1, 0, 6);
        paging.up();
        assertAt(paging, 1, 0, 1, 0, 6);

        paging.end();
        assertAt(paging, 9, 3, 2, 6, 4);
        // Tile 2 of the page starting at item 6 is item 8. Tile 5 would be item 11, so the next
        // call ends on the last item, 9.
        paging.setTileCurInPage(2);
        assertAt(paging, 8, 2, 2, 6, 4);
        paging.setTileCurInPage(5);
        assertAt(paging, 9, 3, 2, 6, 4);
        paging.home();
        assertAt(paging, 0, 0, 1, 0, 6);
        // Items, tiles and rows count from 0 here, while pages count from 1.
        assertEquals("Layout: 3x2, Item: 0/10, Tile: 0/6, Scroll: 0/4, Page: 1/2, isLastPage:N", paging.toString());
    }

    @Test
    void anEmptyGridHasOneEmptyPageAndAZeroWideGridOneColumn() {
        TilePaging paging = new TilePaging(3, 2);
        paging.setItemCnt(0, 0);
        // With no items there is still one page but no rows, and end leaves the current item at
        // -1.
        assertEquals(1, paging.getPageCnt());
        assertEquals(0, paging.getScrollCnt());
        assertTrue(paging.isLastPage());
        assertEquals(0, paging.getPageHasItemCnt());
        paging.end();
        assertEquals(-1, paging.getItemCur());

        paging.setTile(0, 2);
        paging.setItemCnt(3, 1);
        // With 0 columns the expected text shows one tile per page. The three items then fill
        // three rows and three pages, with item 1 on page 2.
        assertEquals("Layout: 0x2, Item: 1/3, Tile: 0/1, Scroll: 1/3, Page: 2/3, isLastPage:N", paging.toString());
    }
}
