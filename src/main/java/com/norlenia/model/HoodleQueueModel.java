/*
 * Keeps hoodle records in a thread-safe in-memory queue that is mirrored in a database through
 * HoodleDaoImpl. Adding a record may evict the oldest entry and one entry starting within a day of
 * the new record; each evicted entry is deleted from both queue and database before the new record
 * is inserted into both. init swaps in the queue returned by fetchAll, so it belongs before any
 * additions. clear and remove change memory only.
 */
package com.norlenia.model;

import com.norlenia.logger.Logger;
import com.norlenia.storage.hoodle.HoodleDaoImpl;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HoodleQueueModel {
	private Queue<HoodleDataModel> mHoodleQueue;
	private HoodleDaoImpl hoodleDao;
	
	public HoodleQueueModel() {
		mHoodleQueue = new ConcurrentLinkedQueue<HoodleDataModel>();
		hoodleDao = new HoodleDaoImpl();
	}

	/**
	 * Returns HoodleQueue
	 * @return the mHoodleQueue
	 */
	public Queue<HoodleDataModel> getHoodleQueue() {
		return mHoodleQueue;
	}
	
	/**
	 * Adds a Hoodle to the Queue
	 */
	public void addHoodleToQueue(HoodleDataModel model) {
		// At four or more entries, a non-partial addition drops the head, the oldest entry. A
		// partial addition never evicts here, so the queue can grow past four.
		if(mHoodleQueue.size() >= 4 && !model.isPartial()) {
			// Pop the oldest hoodle out of queue
			Logger.error("----------DELETING RECORD--------------");
			hoodleDao.delete(mHoodleQueue.poll());
		}
		for(HoodleDataModel hModel : mHoodleQueue) {
			final long MILIS_IN_A_DAY = 24 * 60 * 60 * 1000;
			// Start times less than 86,400,000 ms apart count as the same day: starts 0 and
			// 86,399,999 replace each other, while 0 and 86,400,000 both stay. The break removes
			// at most the first match.
			if(Math.abs(hModel.getStartTime() - model.getStartTime()) < MILIS_IN_A_DAY) {
				mHoodleQueue.remove(hModel);
				hoodleDao.delete(hModel);
				break;
			}
		}
		mHoodleQueue.add(model);
		hoodleDao.insert(model);
	}

	public void clearAllHoodlesInQueue() {
		mHoodleQueue.clear();
	}
	
	/**
	 * Remove hoodle from queue
	 * @param model
	 */
	public void removeHoodleFromQueue(HoodleDataModel model) {
		mHoodleQueue.remove(model);
	}

	/**
	 * Loads data from the database.
	 */
	public void init(){
	    // Replaces the queue object itself, so a queue reference obtained earlier from
	    // getHoodleQueue stops seeing later changes.
	    mHoodleQueue = hoodleDao.fetchAll();
	}
	
	/**
	 * Gets last hoodle's end time
	 */
	public long getEndTime() {
		// Returns 0 for an empty queue. Otherwise it walks to the tail, the most recently added
		// entry, and returns that entry's end time.
		if(mHoodleQueue.isEmpty()) {
			return 0;
		} else {
			HoodleDataModel model = mHoodleQueue.iterator().next();
			Iterator<HoodleDataModel> hoodleIterator = mHoodleQueue.iterator();
			while(hoodleIterator.hasNext()) {
				model = hoodleIterator.next();
			}
			return model.getEndTime();
		}
	}

	/**
	 * Gets the score of the last non-partial hoodle
	 */
	public int getLastHoodleScore() {
		if(mHoodleQueue.isEmpty()) {
			return 0;
		} else {
			// maxScore ends up holding the score of the last non-partial entry in queue order, not
			// the largest score. It stays 0 if every entry is partial.
			int maxScore = 0;
			HoodleDataModel hoodle = mHoodleQueue.iterator().next();
			if(!hoodle.isPartial()) {
				maxScore = hoodle.getHoodleScore();
			}
			Iterator<HoodleDataModel> hoodleIterator = mHoodleQueue.iterator();
			while(hoodleIterator.hasNext()) {
				HoodleDataModel fHoodle = hoodleIterator.next();
				if(!fHoodle.isPartial()) {
					maxScore = fHoodle.getHoodleScore();
				}
			}
			return maxScore;
		}
	}

	public int size() {
		return mHoodleQueue.size();
	}
}
