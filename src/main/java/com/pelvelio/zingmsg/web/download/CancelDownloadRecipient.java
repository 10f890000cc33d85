/*
 * Declares one callback that asks its implementer to cancel a download.
 */
package com.pelvelio.zingmsg.web.download;

public interface CancelDownloadRecipient {

	void cancelDownload();
}
