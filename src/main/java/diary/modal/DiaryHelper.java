/*
 * Wraps a Box of Diary objects to report two counts: all stored diaries, and those whose
 * dExtraInt2 is 1.
 */
package diary.modal;

import io.objectbox.Box;
import io.objectbox.query.Query;

public class DiaryHelper {
    private static final String TAG = "TAG.Subs."+DiaryHelper.class.getSimpleName();
    private Box<Diary> mDiaryBox;

    public DiaryHelper(Box<Diary> pDiaryBox){
        this.mDiaryBox = pDiaryBox;
    }
    public int GetDiaryCount(){
        return (int)this.mDiaryBox.count();
    }

    public int GetDiaryFavoritesCount(){
        // try-with-resources closes the built Query once the count is taken.
        try (Query<Diary> qFavorites = this.mDiaryBox.query()
                .equal(Diary_.dExtraInt2, 1).build()) {
            return (int)qFavorites.count();
        }
    }
}
