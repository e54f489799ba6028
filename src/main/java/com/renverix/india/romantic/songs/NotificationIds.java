package com.renverix.india.romantic.songs;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh ids for notifications and PendingIntent request codes. */
public class NotificationIds {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
