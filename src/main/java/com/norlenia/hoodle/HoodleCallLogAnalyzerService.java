/*
 * An IntentService that walks the call log week by week on its worker thread. A normal request
 * resumes from the end time held by HoodleQueueModel, or from the Monday of the week of the call
 * from fetchFirstCall. It then builds a HoodleDataModel per week from answered calls (counts,
 * durations, average gap, top contacts), scores it against the last complete week and adds it to
 * the queue. Complete weeks also feed reminders: answered calls are grouped per number into
 * time-of-day clusters within two hours, merged, and kept only when they recur often enough. The
 * "reminder_upgrade" request rebuilds only the reminders, starting from the first call.
 */
package com.norlenia.hoodle;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;

import com.norlenia.logger.Logger;
import com.norlenia.model.HoodleDataModel;
import com.norlenia.model.HoodleQueueModel;
import com.norlenia.model.RecommendationModel;
import com.norlenia.model.RemindersListModel;
import com.norlenia.model.TopContactModel;
import com.norlenia.model.User;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.storage.calllog.CallLogQueryHandler;
import com.norlenia.storage.hoodle.RecommendationDaoImpl;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

// Analyze all CallLog and update RecommendationsDB
public class HoodleCallLogAnalyzerService extends IntentService {

	/**
	 * Durations in milliseconds, for example MILLIS_IN_WEEK = 7 × 86,400,000. Call log DATE values
	 * use the same unit.
	 */
	private static final long MILLIS_IN_MINUTES = 60000L;
	private static final long MILLIS_IN_HOURS = 3600000L;
	private static final long MILLIS_IN_DAY = 86400000L;
	private static final long MILLIS_IN_WEEK = 604800000L;

	public HoodleCallLogAnalyzerService() {
		super(HoodleCallLogAnalyzerService.class.getName());
	}

	/**
	 * Obtained from newInstanceSync and shared by every query in this service. All queries run on
	 * the IntentService worker thread.
	 */
	private CallLogQueryHandler callLogHandler = CallLogQueryHandler
			.newInstanceSync();

	/**
	 * Requests run one at a time on the worker thread, and a null intent does nothing. Only the
	 * normal path sends the completion broadcast; the upgrade path ends silently.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			if (intent
					.getBooleanExtra("reminder_upgrade",
							false)) {
				analyzeRecommendationForUpgrage();
			} else {
				// A missing end_time gives 0, so for any non-negative start the week loop, which
				// needs nowTime after initialTime, analyzes nothing; only the persist and purge
				// steps run.
				long endTime = intent.getLongExtra("end_time", 0);
				analyzeLogs(endTime);

				// Send notification that the CalLog service is complete.
				LocalBroadcastManager.getInstance(getApplicationContext())
						.sendBroadcast(new Intent("com.norlenia.action.hoodleservicecompleted"));
			}
		}
	}

	/**
	 * Picks the start time. It uses the queue's stored end time if there is one. Otherwise it
	 * takes the Monday 00:00 of the week of the first call, or nowTime when the log gives 0, which
	 * skips the loop. If the stored end time lies after the latest call's date, it steps back one
	 * week.
	 */
	private void analyzeLogs(long nowTime) {

		HoodleQueueModel hoodleModel = new HoodleQueueModel();
		hoodleModel.init();
		long initialTime = hoodleModel.getEndTime();
		if (initialTime == 0) {
			initialTime = getInitialTime();
			if (initialTime == 0) {
				initialTime = nowTime;
			} else {
				Calendar initialCalendar = Calendar.getInstance();
				initialCalendar.setTimeInMillis(initialTime);
				Calendar newCalendar = Calendar.getInstance();
				newCalendar.setTimeInMillis(initialTime);

				// Start from Monday 12 AM
				int dayOfWeek = initialCalendar.get(Calendar.DAY_OF_WEEK);
				// clear() zeroes the hour, minute, second and millisecond, so set(y, m, d) yields
				// midnight. Example: Wednesday the 10th has DAY_OF_WEEK 4, so 10 − 4 + 2 = 8,
				// Monday the 8th. Sunday the 14th has 1, so 14 − 8 + 2 = 8. The default lenient
				// Calendar rolls a zero or negative date into the previous month.
				newCalendar.clear();
				newCalendar.set(initialCalendar.get(Calendar.YEAR),
						initialCalendar.get(Calendar.MONTH),
						initialCalendar.get(Calendar.DATE) - (dayOfWeek == Calendar.SUNDAY ? 8 : dayOfWeek)
								+ Calendar.MONDAY);
				initialTime = newCalendar.getTimeInMillis();
			}
		} else if (initialTime > getLastTime()) {
			// Recompute the last week
			initialTime = initialTime - MILLIS_IN_WEEK;
		}

		Logger.info("Initial time : " + initialTime + " Now time: " + nowTime);
		// The queue's last score seeds the ratio for the first week scored in this run.
		int prevHoodleScore = hoodleModel.getLastHoodleScore();

		RemindersListModel recommendModel = new RemindersListModel();
		recommendModel.init();
		// Each pass covers one window of one week starting at initialTime. The last window may end
		// after nowTime; whether it is partial is judged against System.currentTimeMillis.
		// Example: starting Monday 00:00 with now on Thursday of the third week gives three
		// passes, the third partial.
		while (nowTime - initialTime > 0) {

			long endLogTime = initialTime + MILLIS_IN_WEEK;

			// Ascending date order lets previousCallTimestamp move forward, so each gap runs from
			// one call to the next.
			Cursor callLogCursor = callLogHandler.fetchCalls(CallLogQuery.CALL_TYPE_ALL, null,
					initialTime, endLogTime, CallLog.Calls.DATE + " ASC");

			HoodleDataModel hoodleDataModel = fetchCallsForHoodlePeriod(
					callLogCursor, initialTime, endLogTime);

			// Null means the cursor was null or empty, so weeks without calls add nothing to the
			// queue and leave the previous score as it was.
			if (hoodleDataModel != null) {
				int hoodleScore = calculateHoodleScore(hoodleDataModel,
						prevHoodleScore);

				// A partial week is scored and queued but does not become the baseline and does
				// not feed reminders; its calls count once the week is complete.
				if (!hoodleDataModel.isPartial()) {
					prevHoodleScore = hoodleScore;

					// Update recommendation DB
					List<RecommendationModel> oldReminderModelList = recommendModel
							.getRemindersList();
					// Reuses the cursor that fetchCallsForHoodlePeriod already ran to the end;
					// updateRecommendation restarts it with moveToFirst.
					List<RecommendationModel> newReminderModelList = updateRecommendation(
							oldReminderModelList, callLogCursor);
					recommendModel.setRemindersList(newReminderModelList);

				}
				hoodleDataModel.setHoodleScore(hoodleScore);

				hoodleModel.addHoodleToQueue(hoodleDataModel);
			}

			// The cursor is closed only after both readers are done with it.
			initialTime = endLogTime;
			if (callLogCursor != null) {
				callLogCursor.close();
			}
		}

		List<RecommendationModel> dirtyReminderList = recommendModel
				.getRemindersList();

		if (dirtyReminderList != null) {
			dirtyReminderList.size();
		}

		// The reminders are persisted first, then RecommendationDaoImpl.purgeOldReminders runs.
		recommendModel.persistInDB();
		RecommendationDaoImpl purgeReminderImpl = new RecommendationDaoImpl();
		purgeReminderImpl.purgeOldReminders();

	}

	/**
	 * Rebuilds reminders from the Monday of the first call's week and ignores the queue's stored
	 * end time; no scores are computed. A window is read only when it began at least a week before
	 * now, the same rule that marks partial weeks in fetchCallsForHoodlePeriod.
	 */
	private void analyzeRecommendationForUpgrage() {
		long nowTime = System.currentTimeMillis();

		long initialTime = getInitialTime();
		if (initialTime == 0) {
			initialTime = nowTime;
		} else {
			Calendar initialCalendar = Calendar.getInstance();
			initialCalendar.setTimeInMillis(initialTime);
			Calendar newCalendar = Calendar.getInstance();
			newCalendar.setTimeInMillis(initialTime);

			// Start from Monday 12 AM
			int dayOfWeek = initialCalendar.get(Calendar.DAY_OF_WEEK);
			newCalendar.clear();
			newCalendar.set(initialCalendar.get(Calendar.YEAR),
					initialCalendar.get(Calendar.MONTH),
					initialCalendar.get(Calendar.DATE) - (dayOfWeek == Calendar.SUNDAY ? 8 : dayOfWeek)
							+ Calendar.MONDAY);
			initialTime = newCalendar.getTimeInMillis();
		}

		RemindersListModel recommendModel = new RemindersListModel();
		recommendModel.init();
		while (nowTime - initialTime > 0) {

			long endLogTime = initialTime + MILLIS_IN_WEEK;
			if (System.currentTimeMillis() - initialTime >= MILLIS_IN_WEEK) {

				Cursor callLogCursor = callLogHandler.fetchCalls(CallLogQuery.CALL_TYPE_ALL, null,
						initialTime, endLogTime,
						CallLog.Calls.DATE + " ASC");

				// Update recommendation DB
				List<RecommendationModel> oldReminderModelList = recommendModel
						.getRemindersList();
				List<RecommendationModel> newReminderModelList = updateRecommendation(
						oldReminderModelList, callLogCursor);
				recommendModel.setRemindersList(newReminderModelList);

				if (callLogCursor != null) {
					callLogCursor.close();
				}
			}
			initialTime = endLogTime;
		}

		recommendModel.persistInDB();
	}

	/**
	 * Score = average incoming duration + average outgoing duration, using integer division. When
	 * the previous score is non-zero it becomes a percentage of it. Example: 3 incoming calls
	 * totalling 300 give 100, 2 outgoing totalling 120 give 60, so 160; with previous 80 the
	 * result is 160 × 100 / 80 = 200. A later week is compared with this scaled value, not with
	 * the raw sum.
	 */
	private int calculateHoodleScore(HoodleDataModel hoodleDataModel,
			int prevHoodleScore) {

		int numOfIncomingCalls = hoodleDataModel.getNumOfIncomingCalls();
		int numOfOutgoingCalls = hoodleDataModel.getNumOfOutgoingCalls();

		int incomingCallDuration = hoodleDataModel.getIncomingCallsDuration();
		int outgoingCallDuration = hoodleDataModel.getOutgoingCallsDuration();

		int avrgIncomingTime = 0, avrgCallOutgoingTime = 0, currentHoodleScore;

		if (numOfIncomingCalls > 0) {
			avrgIncomingTime = incomingCallDuration / numOfIncomingCalls;
		}

		if (numOfOutgoingCalls > 0) {
			avrgCallOutgoingTime = outgoingCallDuration / numOfOutgoingCalls;
		}

		currentHoodleScore = avrgIncomingTime + avrgCallOutgoingTime;

		if (prevHoodleScore != 0) {
			currentHoodleScore = currentHoodleScore * 100 / prevHoodleScore;
		}
		return currentHoodleScore;
	}

	/**
	 * Reads DATE from the last row of fetchFirstCall's cursor. Returns 0 for a null or empty
	 * cursor, and closes the cursor either way.
	 */
	private long getInitialTime() {
		Cursor originalCallLogCursor = callLogHandler.fetchFirstCall();
		long initialTime = 0;
		if (originalCallLogCursor != null && originalCallLogCursor.moveToLast()) {
			initialTime = originalCallLogCursor
					.getLong(originalCallLogCursor
							.getColumnIndex(CallLog.Calls.DATE));
		}
		if (originalCallLogCursor != null) {
			originalCallLogCursor.close();
		}
		return initialTime;
	}

	/**
	 * Same pattern as getInitialTime, using fetchLastCall; 0 means no row was found.
	 */
	private long getLastTime() {
		Cursor originalCallLogCursor = callLogHandler.fetchLastCall();
		long lastTime = 0;
		if (originalCallLogCursor != null && originalCallLogCursor.moveToLast()) {
			lastTime = originalCallLogCursor.getLong(originalCallLogCursor
					.getColumnIndex(CallLog.Calls.DATE));
		}
		if (originalCallLogCursor != null) {
			originalCallLogCursor.close();
		}
		return lastTime;
	}

	/**
	 * Counts only calls with duration above 0 that are not missed. The average gap divides the
	 * summed gaps by n + 1 for n counted calls: the gap from the window start to the first call,
	 * the gaps between calls, and the gap from the last call to the window end (or to now when
	 * partial). Example: one call on day 3 of a full week gives 3 d + 4 d over 2 = 302,400 s,
	 * capped to 86,400.
	 */
	private HoodleDataModel fetchCallsForHoodlePeriod(Cursor callLogCursor,
			long initialTimeStamp, long endTimestamp) {

		if (callLogCursor == null || callLogCursor.getCount() <= 0) {
			return null;
		}

		Logger.info("Initial time : " + initialTimeStamp + " End time: "
				+ endTimestamp);

		Logger.info("callLogCursor count: " + callLogCursor.getCount());
		long previousCallTimestamp = initialTimeStamp;

		HoodleDataModel model = new HoodleDataModel();
		model.setStartTime(initialTimeStamp);
		model.setEndTime(endTimestamp);
		// Partial when the window began less than a week before the current clock, not before the
		// end_time extra.
		if (System.currentTimeMillis() - initialTimeStamp < MILLIS_IN_WEEK) {
			Logger.info("IsPartial :: true");
			model.setIsPartial(true);
		} else {
			Logger.info("IsPartial :: false");
			model.setIsPartial(false);
		}

		HashMap<String, Integer> topContactsMap = new HashMap<String, Integer>();

		long totalIntercallInterval = 0;

		long endTimestampForWeek = endTimestamp;
		if (model.isPartial()) {
			endTimestampForWeek = System.currentTimeMillis();
		}
		long intervalTime = 0;
		int totalCallInterval = 0;
		int numberOfIncomingCalls = 0, numberOfOutgoingCalls = 0;
		int incomingCallDuration = 0, outgoingCallDuration = 0;
		while (callLogCursor.moveToNext()) {
			int callType = callLogCursor.getInt(callLogCursor
					.getColumnIndex(CallLog.Calls.TYPE));

			int duration = callLogCursor.getInt(callLogCursor
					.getColumnIndex(CallLog.Calls.DURATION));

			String phoneNo = callLogCursor.getString(callLogCursor
					.getColumnIndex(CallLog.Calls.NUMBER));
			if (duration > 0 && callType != CallLog.Calls.MISSED_TYPE) {

				long callTimestamp = callLogCursor.getLong(callLogCursor
						.getColumnIndex(CallLog.Calls.DATE));
				// Set for outgoing and incoming calls. Answered calls of other types skip the
				// per-contact totals but still count toward the gaps.
				boolean isIncomingOrOutgoing = false;
				if (callType == CallLog.Calls.OUTGOING_TYPE) {
					numberOfOutgoingCalls++;
					outgoingCallDuration = outgoingCallDuration + duration;
					// Only outgoing numbers are normalized here; incoming numbers are keyed as the
					// log stores them.
					phoneNo = Utilities.getNormalizedNumber(phoneNo, User
							.getInstance().getCountryCode());

					isIncomingOrOutgoing = true;
				} else if (callType == CallLog.Calls.INCOMING_TYPE) {
					numberOfIncomingCalls++;
					incomingCallDuration = incomingCallDuration + duration;
					isIncomingOrOutgoing = true;
				}

				if (isIncomingOrOutgoing) {
					// Accumulate the talk time per contact
					if (topContactsMap.get(phoneNo) != null) {
						int lastDuration = topContactsMap.get(phoneNo);
						int newDuration = lastDuration + duration;
						topContactsMap.put(phoneNo, newDuration);
					} else {
						topContactsMap.put(phoneNo, duration);
					}
				}

				// Difference between this call's timestamp and the previous
				// call's timestamp (or the start of the period)
				intervalTime = Math.abs(callTimestamp - previousCallTimestamp);
				totalIntercallInterval += intervalTime;
				totalCallInterval++;
				previousCallTimestamp = callTimestamp;
			}

		}

		// The last interval between the last call of the period and its end
		intervalTime = Math.abs(endTimestampForWeek - previousCallTimestamp);
		totalIntercallInterval += intervalTime;
		totalCallInterval++;
		int nirvanaTime = 0;
		if (totalCallInterval > 0) {
			// Divides the millisecond total by 1000 × the number of gaps, giving whole seconds;
			// totalCallInterval is at least 1 after the closing gap.
			nirvanaTime = (int) (totalIntercallInterval / (1000 * totalCallInterval)); //in Sec
		}

		// Caps the average gap at one day in seconds; a week with no counted call always reaches
		// it.
		if (nirvanaTime > 86400) {
			nirvanaTime = 86400;
		}

		model.setNirvanaTime(nirvanaTime); // in Sec
		model.setNumOfIncomingCalls(numberOfIncomingCalls);
		model.setNumOfOutgoingCalls(numberOfOutgoingCalls);
		model.setIncomingCallsDuration(incomingCallDuration);
		model.setOutgoingCallsDuration(outgoingCallDuration);

		ArrayList<TopContactModel> topContactList = getTopContacts(topContactsMap);
		model.setTopContacts(topContactList);

		return model;
	}

	/**
	 * Creates one TopContactModel per number with its summed duration, sorts them by
	 * TopContactModel's natural order and keeps the first four; shorter lists are returned whole.
	 */
	private ArrayList<TopContactModel> getTopContacts(
			HashMap<String, Integer> topContactsMap) {

		ArrayList<TopContactModel> topContactsList = new ArrayList<TopContactModel>();
		for (String numberStr : topContactsMap.keySet()) {
			TopContactModel topContactModel = new TopContactModel(numberStr);
			int duration = topContactsMap.get(numberStr);
			topContactModel.setDuration(duration);
			topContactsList.add(topContactModel);
		}
		Collections.sort(topContactsList);

		if (topContactsList.size() >= 4) {
			topContactsList = new ArrayList<TopContactModel>(topContactsList.subList(0, 4));
		}
		return topContactsList;
	}


	/**
	 * Old reminders go into the map before this window's calls, so new calls merge into existing
	 * clusters. Every call with duration above 0 that is not missed becomes a model with its
	 * normalized number and time. The map is then filtered by getRecommendationList, and the
	 * result is sorted by RecommendationModel's natural order.
	 */
	private List<RecommendationModel> updateRecommendation(
			List<RecommendationModel> oldRecommendationModelList,
			Cursor callLogListCursor) {
 
		HashMap<String, List<RecommendationModel>> dirtyRecommendationMap = new HashMap<String, List<RecommendationModel>>();

		// Fill dirty recommendation map and list
		for (RecommendationModel recommendationModel : oldRecommendationModelList) {
			updateRecommendationMap(dirtyRecommendationMap, recommendationModel);
		}

		// Update old dirtyMap with new call Log
		for (boolean hasRow = callLogListCursor.moveToFirst(); hasRow; hasRow = callLogListCursor
				.moveToNext()) {

			long duration = callLogListCursor.getLong(callLogListCursor
					.getColumnIndex(CallLog.Calls.DURATION));

			int callType = callLogListCursor.getInt(callLogListCursor
					.getColumnIndex(CallLog.Calls.TYPE));

			if (duration > 0 && callType != CallLog.Calls.MISSED_TYPE) {

				long callTime = callLogListCursor.getLong(callLogListCursor
						.getColumnIndex(CallLog.Calls.DATE));
				String phoneNumber = callLogListCursor.getString(callLogListCursor
						.getColumnIndex(CallLog.Calls.NUMBER));
				String normalizedNumber = Utilities.getNormalizedNumber(
						phoneNumber, User.getInstance()
								.getCountryCode());
				RecommendationModel recommendationModel = new RecommendationModel(
						normalizedNumber);

				recommendationModel.setCallTime(callTime);
				updateRecommendationMap(dirtyRecommendationMap,
						recommendationModel);

			}
		}

		List<RecommendationModel> finalRecommendationList = getRecommendationList(dirtyRecommendationMap);
		Collections.sort(finalRecommendationList);
		return finalRecommendationList;
	}

	/**
	 * Adds a model to its number's cluster list. It joins only the first existing cluster whose
	 * time of day is within ±2 h. If it is more than 22 h later, the time becomes the weighted
	 * average and the occurrences add up. Otherwise it is averaged in only when that cluster has
	 * occurrence 1, and the count stays the same. With no match it starts a new cluster. Example:
	 * Mon 09:00 (1) + Tue 10:00 (1) gives Tue 09:30 with 2.
	 */
	private void updateRecommendationMap(
			HashMap<String, List<RecommendationModel>> dirtyRecommendationMap,
			RecommendationModel secondRecommendationModel) {

		String number = secondRecommendationModel.getPhoneNumber();
		List<RecommendationModel> numberModelList = dirtyRecommendationMap
				.get(number);
		if (numberModelList == null || numberModelList.isEmpty()) {
			numberModelList = new ArrayList<RecommendationModel>();
			numberModelList.add(secondRecommendationModel);
			dirtyRecommendationMap.put(number, numberModelList);
		} else {
			boolean isRangeAvailable = false;
			for (RecommendationModel firstRecommendationModel : numberModelList) {
				long firstCallTime = firstRecommendationModel.getCallTime();
				long secondCallTime = secondRecommendationModel.getCallTime();
				if (isInRange(firstCallTime, secondCallTime)) {
					isRangeAvailable = true;

					long averageCallTime;
					int firstCallOccurance;
					int secondCallOccurance = secondRecommendationModel
							.getOccurrence();
					if (isNextDay(firstCallTime, secondCallTime)) {
						firstCallOccurance = firstRecommendationModel
								.getOccurrence();
						averageCallTime = getAverageTime(firstCallTime,
								secondCallTime, firstCallOccurance,
								secondCallOccurance);
						firstRecommendationModel.updateCallTime(averageCallTime,
								firstCallOccurance + secondCallOccurance);
					} else {
						firstCallOccurance = firstRecommendationModel
								.getOccurrence();
						if (firstCallOccurance == 1) {
							averageCallTime = getAverageTime(firstCallTime,
									secondCallTime, firstCallOccurance,
									secondCallOccurance);
							firstRecommendationModel.updateCallTime(
									averageCallTime, firstCallOccurance);
						}
					}
					break;
				}
			}

			if (!isRangeAvailable) {
				numberModelList.add(secondRecommendationModel);
			}
		}

	}
	/**
	 * For each number: compress, then add 7 to every model's total. With r = total / 7 + 1 and e =
	 * ln(r + 0.5) + 0.5772 + 0.03759 / (r^r + 1.171), a model is kept when occurrence ≥
	 * (int)(total × (e − 1) / (r − 1)). Example: total 7 gives r 2, e ≈ 1.5008, threshold 3; total
	 * 14 gives r 3, e ≈ 1.8313, threshold 5. For a prior total of at least 0, r ≥ 2, so r − 1 is
	 * never zero.
	 */
	private List<RecommendationModel> getRecommendationList(
			HashMap<String, List<RecommendationModel>> dirtyRecommendationMap) {

		List<RecommendationModel> finalRecommendationList = new ArrayList<RecommendationModel>();
		if (!dirtyRecommendationMap.isEmpty()) {
			Collection<List<RecommendationModel>> recommendationValueList = dirtyRecommendationMap
					.values();
			for (List<RecommendationModel> valueList : recommendationValueList) {

				// Compress value of Recommendation Lists
				// Note: Compression is necessary.
				// Append in recommendation model
				compressRecommendationList(valueList);
				for (RecommendationModel recommendationModel : valueList) {


					recommendationModel.setTotal(recommendationModel.getTotal()+ 7);
					int total = recommendationModel.getTotal();
					int r = ( total/7 ) + 1 ;

					double firstPortion = 0.5 + r;
					double expectedOccuraneOfNirvana = (Math.log(firstPortion)) + 0.5772 + (0.03759 / (Math.pow(r,r) + 1.171));
					int rcount = ( (int)  ( recommendationModel.getTotal() * (expectedOccuraneOfNirvana-1.0) / (r-1)));

					int occurrence = recommendationModel.getOccurrence();
					if (occurrence >= rcount) {

						recommendationModel.setDirty(false);
						finalRecommendationList.add(recommendationModel);
					}
				}
			}
		}
		return finalRecommendationList;
	}
   private boolean compressRecommendationList(List<RecommendationModel> recommendationModelList){
      RecommendationModel recModelI;
      RecommendationModel recModelJ;
      boolean isMoreComapissionRequired = false;

      for (int i = recommendationModelList.size() - 1 ; i >= 1; i--){
         for(int j = i-1; j >= 0 ; j--){

            recModelI = recommendationModelList.get(i);
            recModelJ = recommendationModelList.get(j);

            long intervalTimeI = recModelI.getCallTime();
            long intervalTimeJ = recModelJ.getCallTime();
            if (isInRange(intervalTimeI,intervalTimeJ)){

               int occuranceI = recModelI.getOccurrence();
               int occurenceJ = recModelJ.getOccurrence();
               Logger.info("Compressing for : " + recModelJ.getPhoneNumber()
               + " :: recModelI: " + Utilities.getFormattedTime(intervalTimeI) + ","+ occuranceI
               + " :: recModelJ: " + Utilities.getFormattedTime(intervalTimeJ) + ","+ occurenceJ);

               long averagedTime = getAverageTime(intervalTimeI, intervalTimeJ,occuranceI,occurenceJ);

               recModelJ.updateCallTime(averagedTime,occuranceI + occurenceJ);
               recommendationModelList.remove(recModelI);
               isMoreComapissionRequired = true;
               break;
            }
         }
      }
      if (isMoreComapissionRequired){
         compressRecommendationList(recommendationModelList);
      }

      return isMoreComapissionRequired;
   }

	// Checks whether the time of day of intervalTimeJ lies within two hours of intervalTimei.
	private boolean isInRange(long intervalTimei, long intervalTimeJ) {

		// The modulo gives the time of day in UTC, and the window does not wrap at midnight: 23:30
		// and 00:30 compare as 23 h apart.
		long baseTime = intervalTimei % MILLIS_IN_DAY;
		long time = intervalTimeJ % MILLIS_IN_DAY;
		long centralTime = baseTime;
		int timeDiffRange = 120; //min


		long intervalRangeUpperLimit = centralTime + (timeDiffRange * MILLIS_IN_MINUTES);
		long intervalRangeLowerLimit = centralTime - (timeDiffRange * MILLIS_IN_MINUTES);

        return (time >= intervalRangeLowerLimit) && (time <= intervalRangeUpperLimit);
	}

	/**
	 * Order matters: true only when secondTime is more than 22 h after firstTime; an earlier
	 * secondTime gives false.
	 */
	private boolean isNextDay(long firstTime, long secondTime) {
		long currentDayTime = 22 * MILLIS_IN_HOURS;
		return (secondTime - firstTime) > currentDayTime;
	}
	
	/**
	 * Averages the two times of day, weighted by their counts, and places the result on timeB's
	 * UTC day. Example: 09:00 × 3 and 10:00 × 1 give (27 + 10) / 4 = 9.25, that is 09:15 on B's
	 * day.
	 */
	private long getAverageTime(long timeA, long timeB,
			int dirtyTimeACount, int dirtyTimeBCount) {

		long baseTime = (timeB / MILLIS_IN_DAY) * MILLIS_IN_DAY;

		timeA %= MILLIS_IN_DAY;
		timeB %= MILLIS_IN_DAY;
		return baseTime
				+ ((timeA * dirtyTimeACount) + (timeB * dirtyTimeBCount))
				/ (dirtyTimeACount + dirtyTimeBCount);
	}

}
