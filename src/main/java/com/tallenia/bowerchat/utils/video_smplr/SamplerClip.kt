package com.tallenia.bowerchat.utils.video_smplr

import android.net.Uri

/**
 * One input video of a VideoResampler.
 */
class SamplerClip(val uri: Uri)
