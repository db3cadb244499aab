/*
 * Callback through which the pattern list reports the tapped entry's position.
 */
package diary.activities.patterns;

public interface OnPatternSelectListener {
    void OnPatternSelected(int position);
}
