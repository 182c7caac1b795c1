package com.dravelin.face.match.engine.verify;

import com.dravelin.face.match.engine.model.HsfeMatchResult;

/**
 * 识别通过回调
 */
public interface HsfeMatchCallback {

    /**
     * 匹配成功结果回调
     */
   void matchResult(HsfeMatchResult result);
}
