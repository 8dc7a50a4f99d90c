/*
 * Shows one image full screen. getIntent puts the address under the "url" extra, and onCreate
 * reads that key, loads the image with Glide into the image view and closes the screen on back.
 */
package com.tallenia.bowerchat.ui.single_image_preview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.tallenia.bowerchat.R
import kotlinx.android.synthetic.main.fullscreen_image.*

class SingleImageActivity : FragmentActivity() {

    companion object {
        fun getIntent(context: Context, url: String?): Intent {
            val intent = Intent(context, SingleImageActivity::class.java)
            // The key must match the one onCreate reads. A null url is put as is.
            intent.putExtra("url", url)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fullscreen_image)

        Glide.with(image)
                .load(intent.getStringExtra("url"))
                .placeholder(R.drawable.profile_placeholder)
                .into(image)

        back.setOnClickListener { finish() }

    }

}
