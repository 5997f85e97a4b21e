/*
 * Stand-in for the platform's message centre: each message (receivers, type, title, content) is
 * stored in t_msg_message and logged; nothing leaves the machine.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.db.Database;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class MessageServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(MessageServiceHelper.class);

    private MessageServiceHelper() {
    }

    /** Stores one message to the receivers (user ids); returns its id. */
    public static long sendMessage(Collection<Long> receiverIds, String type, String title, String content) {
        long id = Database.nextId();
        String receivers = receiverIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        Database.update("INSERT INTO t_msg_message (fid, freceivers, ftype, ftitle, fcontent, fsendtime) VALUES (?, ?, ?, ?, ?, ?)",
                Arrays.asList(id, receivers, type, title, content, new Date()));
        LOGGER.info("message {} to [{}] ({}): {}\n{}", id, receivers, type, title, content);
        return id;
    }
}
