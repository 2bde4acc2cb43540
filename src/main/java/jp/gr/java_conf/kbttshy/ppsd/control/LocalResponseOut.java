package jp.gr.java_conf.kbttshy.ppsd.control;

import jp.gr.java_conf.kbttshy.ppsd.ResponseOut;

/**
 *  PPSD Server 自身より出力を行う抽象クラス
 */

abstract public class LocalResponseOut extends ResponseOut  {

}
