package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    public GlideConfiguration() {
    }

    /**
     * Only the decode format is set here; nothing else on the builder changes.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 bitmaps when decoding images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
