/*
 * A Cache subtype built from an existing Cache's state, adding no behaviour.
 */
package jp.gr.java_conf.kbttshy.ppsd;

/**
 * 更新を調べることによってキャッシュの内容を参照するCache
 */
public class CacheAfterNetCheck extends Cache {
  
  public CacheAfterNetCheck(Cache cache) {
    super(cache);
  }

}
