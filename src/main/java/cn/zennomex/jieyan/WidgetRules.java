/*
 * Day arithmetic for the widget's daily count, always in the Asia/Shanghai zone whatever the
 * device zone is, plus a check on who may retry.
 */
package cn.zennomex.jieyan;

import java.time.Instant;
import java.time.ZoneId;

final class WidgetRules {
    static String day(long time) {
        return Instant.ofEpochMilli(time)
                .atZone(ZoneId.of("Asia/Shanghai"))
                .toLocalDate()
                .toString();
    }

    /**
     * A count stored under an earlier day shows 0, and a negative count clamps to 0.
     */
    static int visibleCount(String storedDay, int count, long now) {
        return day(now).equals(storedDay) ? Math.max(0, count) : 0;
    }

    /**
     * An empty retryUser never matches, even against an empty signed-in user.
     */
    static boolean canRetry(String retryUser, String signedInUser) {
        return !retryUser.isEmpty() && retryUser.equals(signedInUser);
    }

    /**
     * Start of the next Shanghai day; a time of 23:59 there gives a value one minute later.
     */
    static long nextMidnight(long now) {
        return Instant.ofEpochMilli(now)
                .atZone(ZoneId.of("Asia/Shanghai"))
                .toLocalDate()
                .plusDays(1)
                .atStartOfDay(ZoneId.of("Asia/Shanghai"))
                .toInstant()
                .toEpochMilli();
    }
}
