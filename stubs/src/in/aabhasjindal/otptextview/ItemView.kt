// Stands in for aabhasjindal's ItemView (library not served): a plain view.
package `in`.aabhasjindal.otptextview

import android.content.Context
import android.view.View

class ItemView(context: Context) : View(context)
