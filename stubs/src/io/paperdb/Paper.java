// Stands in for paperdb's io.paperdb.Paper (not served): a key-value store in the app's files dir.
package io.paperdb;

import android.content.Context;

import java.io.File;

public class Paper {

    private static Book book;

    public static void init(Context context) {
        book = new Book(new File(context.getFilesDir(), "paper"));
    }

    public static Book book() {
        return book;
    }
}
