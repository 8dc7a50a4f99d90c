// Stand-in for the FastScroll library (com.l4digital.fastscroll): the app only names its SectionIndexer interface.
package com.l4digital.fastscroll

class FastScroller {

    /** An adapter that can name the section (e.g. the first letter) of each position. */
    interface SectionIndexer {
        fun getSectionText(position: Int): String
    }
}
