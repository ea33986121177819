package com.beldetia.sdk;

import com.beldetia.sdk.BlobEvent;

interface IBlobListener {
	void onBlobEvent(in BlobEvent event);
	void onEndOfFrame();
}
