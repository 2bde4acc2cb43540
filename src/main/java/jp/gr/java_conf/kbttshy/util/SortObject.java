package jp.gr.java_conf.kbttshy.util;

public interface SortObject {
    /** this.compare(t) > 0 => this > t */
    public int compare(Object t);
}
