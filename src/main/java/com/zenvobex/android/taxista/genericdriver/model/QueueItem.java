package com.zenvobex.android.taxista.genericdriver.model;

/**
 * A row of the available-trips list: a trip (typeItem 0) or a section header (typeItem 1).
 * queueDate is the time in ms the trip has been in the queue, as the server sends it.
 */
public class QueueItem extends HistoryItem {

	public int typeItem;
	public String titleHeader;
	public int sectionPosition;
	public int listPosition;

	private String status;
	private long queueDate;
	private long timerCount;

	public QueueItem() {
	}

	public QueueItem(int typeItem, String titleHeader) {
		this.typeItem = typeItem;
		this.titleHeader = titleHeader;
	}

	public int getTypeItem() {
		return typeItem;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getQueueDate() {
		return queueDate;
	}

	public void setQueueDate(long queueDate) {
		this.queueDate = queueDate;
	}

	public long getTimerCount() {
		return timerCount;
	}

	public void setTimerCount(long timerCount) {
		this.timerCount = timerCount;
	}

	/**
	 * True while the trip is queued and its dispute time has not run out yet.
	 */
	public boolean inQueue(long disputeTime) {
		return "IN_QUEUE".equals(status) && queueDate < disputeTime;
	}
}
