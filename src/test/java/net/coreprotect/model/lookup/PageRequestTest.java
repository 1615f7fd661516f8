/*
 * Checks PageRequest parsing for page-only commands and for filtered lookups. fromArgs accepts a
 * bare page, page:rows, a page keyword with optional rows, and separate rows or limit keywords.
 * Rows default to 0, and limit alone leaves the page at 0. A repeat, a mixed form, a zero page, a
 * trailing colon, a non-page argument or an empty list all give INVALID.
 */
package net.coreprotect.model.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

class PageRequestTest {

    @Test
    void pageOnlyFormsAndRejections() {
        assertPage(3, 0, PageRequest.fromArgs(List.of("3")));
        assertPage(3, 20, PageRequest.fromArgs(List.of("3:20")));
        assertPage(2, 5, PageRequest.fromArgs(List.of("PAGE:2:5")));
        assertPage(2, 10, PageRequest.fromArgs(List.of("rows:10", "page:2")));
        assertPage(0, 20, PageRequest.fromArgs(List.of("limit:20")));
        for (List<String> bad : List.of(List.<String>of(), List.of("page:2", "3"), List.of("rows:10", "page:2:5"), List.of("page:1", "page:2"),
                List.of("rows:5", "row:6"), List.of("0"), List.of("page:3:"), List.of("u:alice"))) {
            // assertSame checks identity with the INVALID constant, and the list string is the
            // failure message.
            assertSame(PageRequest.INVALID, PageRequest.fromArgs(bad), bad.toString());
        }
    }

    @Test
    void filteredPageIgnoresOtherArguments() {
        // extractFilteredPage skips filter arguments and defaults the page to 1. A repeated page
        // gives null.
        PageRequest request = PageRequest.extractFilteredPage(List.of("u:alice", "t:1h", "page:4", "rows:15"));
        assertEquals(false, request.pageOnly);
        assertEquals(4, request.page);
        assertEquals(15, request.rows);
        assertEquals(1, PageRequest.extractFilteredPage(List.of("u:alice")).page);
        assertNull(PageRequest.extractFilteredPage(List.of("page:2", "page:3")));
    }

    private static void assertPage(int page, int rows, PageRequest request) {
        assertEquals(true, request.pageOnly);
        assertEquals(page, request.page);
        assertEquals(rows, request.rows);
    }
}
