// Stand-in for org.bukkit.inventory.meta.BookMeta (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The title, author and pages of a written book.
 */
public class BookMeta extends ItemMeta {
    private String title;
    private String author;
    private List<String> pages = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public boolean setTitle(String title) {
        this.title = title;
        return true;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setPages(List<String> pages) {
        this.pages = new ArrayList<>(pages);
    }

    /**
     * Classes here, interfaces in Bukkit: this clone builds on ItemMeta's and gives the copy its
     * own page list.
     */
    @Override
    public BookMeta clone() {
        BookMeta copy = (BookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((BookMeta) o).title, title)
                && Objects.equals(((BookMeta) o).author, author) && ((BookMeta) o).pages.equals(pages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), title, author, pages);
    }
}
