/*
 * Runs 1:N face matching off the caller's thread. send2VerifyN stores the gallery and thresholds
 * in fields and submits a task to the shared executor. That task scores the frame's feature
 * against every stored feature through the native matcher, averages the scores per person over
 * adjacent entries and picks the best person. A pass goes to the match callback when the score
 * reaches topThreshold1vn and it is not the same person as the last best match within 2 s of the
 * last pass. lastMatchTime and lastMatchId carry that suppression state from one frame to the
 * next.
 */
package com.dravelin.face.match.engine.verify;

import android.util.Log;

import com.GALDETOR.FaceSDK.FaceMatchWrapper;
import com.GALDETOR.FaceSDK.UtilsLog;
import com.dravelin.face.match.engine.cache.ByteArrayList;
import com.dravelin.face.match.engine.cache.FeatureStore;
import com.dravelin.face.match.engine.cache.IntIndexList;
import com.dravelin.face.match.engine.support.ExecutorHolder;
import com.dravelin.face.match.engine.model.FrameTemplate;
import com.dravelin.face.match.engine.model.HSFECacheFrame;
import com.dravelin.face.match.engine.model.HSFEThreshold;
import com.dravelin.face.match.engine.model.HsfeMatchResult;
import com.dravelin.face.match.engine.model.PersonFeatId;
import com.dravelin.face.match.engine.model.Template;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class HsfeVerifyN {

    private static String TAG = "HsfeVerifyN";
    /**
     * Native matcher used for each 1:N comparison; when it is null, a submitted frame is dropped
     * before scoring.
     */
    private FaceMatchWrapper faceMatcher;
    private HSFEThreshold threshold;
    private boolean running = false;
    private ExecutorService executor = null;
    private FeatureStore gallery;
    private HsfeMatchCallback matchCallback = null;

    // 上次匹配时间
    private long lastMatchTime;
    /**
     * Starts at -1 while lastMatchTime starts at 0, so the first passing match can't be held back
     * by the 2 s rule.
     */
    private int lastMatchId = -1;

    // 连续匹配2s规定，如果是同一个人
    private static final int MATCH_INTERVAL_MS = 2000;

    /**
     * 构造函数
     */
    public HsfeVerifyN(FaceMatchWrapper faceMatcher, HSFEThreshold threshold) {

        this.faceMatcher = faceMatcher;
        this.threshold = threshold;
        executor = ExecutorHolder.getInstance().getExecutor();
    }

    /**
     * 释放VerifyN
     */
    public void releaseVerifyN() {
        running = false;
    }

    /**
     * 发送数据
     */
    public void send2VerifyN(HSFECacheFrame frame, FeatureStore gallery, HSFEThreshold threshold) {
        // Both values go into fields rather than into the task, so a queued task uses whatever
        // gallery and threshold the latest call left here at the time it runs.
        this.gallery = gallery;
        this.threshold = threshold;

        // The shared pool in use now: the one taken at construction is shut down by a destroy.
        executor = ExecutorHolder.getInstance().getExecutor();
        // Without a pool from the holder, the frame is dropped without any callback.
        if (executor != null) {
            VerifyNThread verifyNThread = new VerifyNThread(frame);
            executor.submit(verifyNThread);
        }
    }

    class VerifyNThread implements Runnable {

        HSFECacheFrame frame;

        public VerifyNThread(HSFECacheFrame frame) {
            this.frame = frame;
        }

        @Override
        public void run() {
            // A null frame gives no scoring and no callback.
            if (frame != null) {
                verifyFrameByPerson(frame);
            }
        }
    }


    /**
     * 1vN比对
     */
    private void verifyFrameByIndex(HSFECacheFrame frame) {

        Log.e("info", "trace-frameid=" + frame.frameId);

        if (gallery == null || faceMatcher == null) {
            return;
        }

        byte[][] features = gallery.getFeatures();

        float[] score = new float[features.length];
        long time = System.currentTimeMillis();
        int errorCode = faceMatcher.HS_OneFeatVerifyNFeat(frame.feat, features, score);

        if (errorCode == 0) {
            float[] maxValue = findMaxScore(score, score.length);
            int maxId = gallery.getPersonIds()[(int) maxValue[1]];

            UtilsLog.d(TAG, "match score=" + maxValue[0] + "---and match id=" + maxId);
            // match pass
            if (maxValue[0] >= threshold.topThreshold1vn && isDifferentFromLast(maxId)) {

                lastMatchTime = System.currentTimeMillis();
                HsfeMatchResult matchResult = new HsfeMatchResult();
                matchResult.pass = true;
                matchResult.id = gallery.getPersonIds()[(int) maxValue[1]];
                matchResult.frameId = frame.frameId;
                matchResult.faceRect = frame.faceRect;
                matchResult.score = maxValue[0];
                matchResult.image = frame.image;
                matchResult.matchTime = System.currentTimeMillis() - time;

                if (matchCallback != null) {
                    matchCallback.matchResult(matchResult);
                }
            }

            lastMatchId = maxId;
        } else {
            Log.e(TAG, "1vN verify error code=" + errorCode);
        }
    }

    /**
     * 判断是否连续匹配同一个人
     */
    private boolean isDifferentFromLast(int maxId) {

        boolean different = true;

        // Suppression needs both conditions: the same person id as the last best match, and no
        // more than 2000 ms since the last reported pass. Example: person 5 passes at t=0; a best
        // match on person 5 at t=1500 is held back, and at t=2100 it passes again.
        long newTime =  System.currentTimeMillis();

        if ((newTime - lastMatchTime <= MATCH_INTERVAL_MS) && maxId == lastMatchId) {
            different = false;
        }

        return different;
    }

    /**
     * 基于人的匹配
     */
    private void verifyFrameByPerson(HSFECacheFrame frame) {

        // The store can be emptied after the frame was sent; an empty one has no one to match.
        if (gallery == null || faceMatcher == null || gallery.size() == 0) {
            return;
        }

        byte[][] features = gallery.getFeatures();
        // Features and person ids must be parallel arrays, and each person's entries must be
        // adjacent for the grouping below. Only the store's first size() slots hold entries.
        int[] features_label = gallery.getPersonIds();

        // Sized to the whole feature array handed to the matcher; only the first size() scores are
        // read below.
        float[] score = new float[features.length];
        long time = System.currentTimeMillis();
        int errorCode = faceMatcher.HS_OneFeatVerifyNFeat(frame.feat, features, score);

        // On a non-zero status there is no grouping and no callback, and lastMatchId and
        // lastMatchTime stay as they were.
        if (errorCode == 0) {
            // Passing size() rather than score.length keeps unused trailing slots out of the
            // grouping; the empty check above makes size() at least 1, which groupScoresByPerson
            // needs.
            ArrayList<PersonFeatId> list = groupScoresByPerson(score, gallery.size(), features_label);
            PersonFeatId bestFeatId = pickBest(list);

            UtilsLog.d(TAG, "match score=" + bestFeatId.score + "---and match id=" + bestFeatId.personId);

            // match pass
            if (bestFeatId.score >= threshold.topThreshold1vn && isDifferentFromLast(bestFeatId.personId)) {

                // Only a pass refreshes lastMatchTime, so the 2 s window is measured from the last
                // reported match, not from the last frame showing that person.
                lastMatchTime = System.currentTimeMillis();
                HsfeMatchResult matchResult = new HsfeMatchResult();
                matchResult.pass = true;
                matchResult.id = bestFeatId.personId;
                matchResult.frameId = frame.frameId;
                matchResult.faceRect = frame.faceRect;
                matchResult.score = bestFeatId.score;
                matchResult.image = frame.image;
                // Covers the native comparison, grouping and selection, timed from just before the
                // matcher call.
                matchResult.matchTime = System.currentTimeMillis() - time;

                // The callback runs on the executor's worker thread, not on the thread that called
                // send2VerifyN.
                if (matchCallback != null) {
                    matchCallback.matchResult(matchResult);
                }
            }

            // Updated after every successful comparison, pass or not. If a different person's
            // below-threshold best match comes in between, suppression resets and the earlier
            // person can pass again inside 2 s.
            lastMatchId = bestFeatId.personId;
        } else {
            Log.e(TAG, "1vN verify error code=" + errorCode);
        }
    }

    /**
     * 设置匹配结果监听
     */
    public void setOnMatchCallback(HsfeMatchCallback callback) {
        // A null argument is ignored, so once set, the listener can be replaced but not cleared
        // this way.
        if (callback != null) {
            this.matchCallback = callback;
        }
    }



    /**
     * 1-vs-N比对
     */
    private void verifyTopTemplates(HSFECacheFrame frame, ByteArrayList featSet, IntIndexList idSet) {

        byte[][] featList = featSet.getData();
        float[] scoreLabel = new float[featList.length];

        int errorCode = faceMatcher.HS_OneFeatVerifyNFeat(frame.feat, featList, scoreLabel);

        if (errorCode == 0) {
            // 获取top3
            final int TOP3 = 3;
            int[] scoreIdxArr = topKIndices(scoreLabel, TOP3, featSet.size());
            // 生成FrameTemplate
            FrameTemplate frameTemplate = buildFrameTemplate(scoreLabel, scoreIdxArr, featList, idSet, frame);
        } else {
            Log.e(TAG, "1vN verify error code=" + errorCode);
        }
    }

    /**
     * 生成框架模板
     */
    private FrameTemplate buildFrameTemplate(float[] score, int[] topIdx, byte[][] featList, IntIndexList idSet,
                                             HSFECacheFrame cacheFrame) {
        FrameTemplate frameTemplate = new FrameTemplate();
        ArrayList<Template> templateList = new ArrayList<>();

        Template template;
        int featIdx;
        for (int i = 0; i < topIdx.length; i++) {
            // score[i] is the i-th highest score because topKIndices moved the top values to the
            // front of the same array, while featIdx picks the feature and its id.
            featIdx = topIdx[i];

            template = new Template();
            template.feat = featList[featIdx];
            template.id = idSet.getData()[featIdx];
            // 计算top assign threshold
            template.weight = VerifyHelper.computeThreshold(score[i], threshold);
            // 计算 reject threshold
            template.rejectWeight = VerifyHelper.computeRejectThreshold(score[i], threshold);

            templateList.add(template);
        }

        frameTemplate.cacheFrame = cacheFrame;
        frameTemplate.templateList = templateList;

        return frameTemplate;
    }


    /**
     * 获取top
     *
     * @param score 分数
     * @param top   top N
     */
    private int[] topKIndices(float[] score, int top, int size) {

        // Partial selection sort that changes score in place. Each pass i finds the largest of
        // score[i..size-1], swaps it into slot i and records the position it held in the array at
        // that pass, after earlier swaps. Example: {0.2, 0.9, 0.5} with top 2 becomes {0.9, 0.5,
        // 0.2} and returns {1, 2}.
        int[] returnIdx = new int[top];
        int maxIdx;
        float temp;

        for (int i = 0; i < top; i++) {
            maxIdx = i;
            // When size is not more than i+1 this inner loop does nothing, so maxIdx stays i and
            // slot i itself is returned.
            for (int j = i + 1; j < size; j++) {
                if (score[j] > score[maxIdx]) {
                    maxIdx = j;
                }
            }

            if (maxIdx != i) {
                // swap
                temp = score[maxIdx];
                score[maxIdx] = score[i];
                score[i] = temp;
            }

            returnIdx[i] = maxIdx;
        }

        return returnIdx;
    }


    /**
     * 返回最大的score
     */
    private float[] findMaxScore(float[] score, int len) {
        // Linear scan that starts from slot 1; ties keep the earlier index, and the index comes
        // back as a float in the second slot. Example: {0.4, 0.7, 0.7} gives {0.7, 1}. Slot 0 is
        // read unconditionally, so the array must not be empty.
        float maxScore = 0f;
        int maxIdx = 0;

        for (int i = 1; i < len; i++) {
            if (score[i] > score[maxIdx]) {
                maxIdx = i;
            }
        }

        maxScore = score[maxIdx];

        return new float[]{maxScore, maxIdx};
    }


    /**
     * 计算得分
     */
    private ArrayList<PersonFeatId> groupScoresByPerson(float[] score, int scoreCount, int[] features_label) {

        // Averages the scores of each run of equal adjacent labels, in order. Example: labels {7,
        // 7, 9} with scores {0.8, 0.6, 0.5} give person 7 at 0.7 and person 9 at 0.5. A person
        // whose entries are split by another label gets two separate averages.
        ArrayList<PersonFeatId> pfList = new ArrayList<>();
        float scoreSum = 0f;
        int count = 1;
        if (scoreCount == 1) {
            PersonFeatId pf = new PersonFeatId();
            pf.personId = features_label[0];
            pf.score = score[0];
            pfList.add(pf);

            return pfList;
        }

        scoreSum = score[0];
        PersonFeatId pf = new PersonFeatId();

        // Each step compares slot i with slot i+1. Equal labels extend the current run; a change
        // closes the run under label i and opens a new one at i+1, so the last run is still open
        // when the loop ends.
        for (int i = 0; i < scoreCount - 1; i++) {
            if (features_label[i] == features_label[i + 1]) {
                scoreSum += score[i + 1];
                count += 1;
            } else {
                pf.personId = features_label[i];
                pf.score = scoreSum / count;

                // 添加
                pfList.add(pf);

                pf = new PersonFeatId();
                scoreSum = score[i + 1];
                count = 1;
            }
        }

        // 添加最后一个人
        pf.score = scoreSum / count;
        // Closes the final run, person 9 in the example above. scoreCount must be at least 1 here,
        // or this reads index -1.
        pf.personId = features_label[scoreCount - 1];

        pfList.add(pf);

        return pfList;
    }

    /**
     * 求得最大的
     */
    private PersonFeatId pickBest(ArrayList<PersonFeatId> list) {
        // Returns the first person with the highest average; the list always holds at least one
        // entry because groupScoresByPerson adds one even for a single score.
        int idx = 0;
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).score > list.get(idx).score) {
                idx = i;
            }
        }

        return list.get(idx);
    }
}
