package app.core.data;

/**
 * One row of the forum statistics card: a label and its formatted count.
 */
public class StatisticRow {
    public String label;
    public String value;
}
