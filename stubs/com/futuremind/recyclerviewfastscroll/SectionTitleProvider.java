// Stand-in for the recyclerviewfastscroll library's SectionTitleProvider: implemented by a
// RecyclerView adapter to give the title that the FastScroller's bubble shows for a position.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {

    String getSectionTitle(int position);
}
