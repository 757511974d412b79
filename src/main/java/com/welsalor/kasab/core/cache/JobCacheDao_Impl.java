package com.welsalor.kasab.core.cache;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class JobCacheDao_Impl implements JobCacheDao {
  private final RoomDatabase __db;

  // Writes whole rows. The SQL below uses INSERT OR REPLACE, so a row that clashes with an
  // existing key overwrites it instead of failing the batch.
  private final EntityInsertionAdapter<JobCacheEntity> __insertionAdapterOfJobCacheEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForUser;

  private final SharedSQLiteStatement __preparedStmtOfPrune;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public JobCacheDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfJobCacheEntity = new EntityInsertionAdapter<JobCacheEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here fixes the meaning of each placeholder. Any column added, removed
        // or moved must be matched by the bind indexes 1 to 31 in bind().
        return "INSERT OR REPLACE INTO `jobs_cache` (`userId`,`id`,`title`,`displayTitle`,`description`,`status`,`quota`,`takenCount`,`releasedCount`,`pointsValue`,`workDurationMinutes`,`durationMinMinutes`,`durationMaxMinutes`,`submitGraceMinutes`,`categoryName`,`clientName`,`claimMode`,`evidenceRequired`,`locationText`,`hardDeadlineAt`,`publishedAt`,`recipientCount`,`canTake`,`takeReason`,`myAssignmentId`,`myAssignmentStatus`,`myStartedAt`,`myWorkDueAt`,`myWorkDurationMinutes`,`version`,`syncedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final JobCacheEntity entity) {
        // Bind indexes are 1-based and must follow the column list in createQuery exactly. A
        // shifted index stores a value in the wrong column with no error raised.
        stmt.bindString(1, entity.getUserId());
        stmt.bindString(2, entity.getId());
        stmt.bindString(3, entity.getTitle());
        stmt.bindString(4, entity.getDisplayTitle());
        stmt.bindString(5, entity.getDescription());
        stmt.bindString(6, entity.getStatus());
        stmt.bindLong(7, entity.getQuota());
        stmt.bindLong(8, entity.getTakenCount());
        stmt.bindLong(9, entity.getReleasedCount());
        stmt.bindLong(10, entity.getPointsValue());
        stmt.bindLong(11, entity.getWorkDurationMinutes());
        stmt.bindLong(12, entity.getDurationMinMinutes());
        stmt.bindLong(13, entity.getDurationMaxMinutes());
        stmt.bindLong(14, entity.getSubmitGraceMinutes());
        stmt.bindString(15, entity.getCategoryName());
        stmt.bindString(16, entity.getClientName());
        stmt.bindString(17, entity.getClaimMode());
        // SQLite has no boolean type, so flags are stored as 1 or 0. Reads treat any nonzero value
        // as true.
        final int _tmp = entity.getEvidenceRequired() ? 1 : 0;
        stmt.bindLong(18, _tmp);
        stmt.bindString(19, entity.getLocationText());
        stmt.bindString(20, entity.getHardDeadlineAt());
        stmt.bindString(21, entity.getPublishedAt());
        stmt.bindLong(22, entity.getRecipientCount());
        final int _tmp_1 = entity.getCanTake() ? 1 : 0;
        stmt.bindLong(23, _tmp_1);
        stmt.bindString(24, entity.getTakeReason());
        stmt.bindString(25, entity.getMyAssignmentId());
        stmt.bindString(26, entity.getMyAssignmentStatus());
        stmt.bindString(27, entity.getMyStartedAt());
        stmt.bindString(28, entity.getMyWorkDueAt());
        stmt.bindLong(29, entity.getMyWorkDurationMinutes());
        stmt.bindLong(30, entity.getVersion());
        // syncedAt is bound as a long and read back with getLong. Reading it as an int would
        // truncate large values and break the ordering that prune relies on.
        stmt.bindLong(31, entity.getSyncedAt());
      }
    };
    this.__preparedStmtOfDeleteForUser = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM jobs_cache WHERE userId = ?"; return _query;
      }
    };
    this.__preparedStmtOfPrune = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Keeps the newest keep rows for the user and deletes the rest. Ties on syncedAt are
        // broken by id, so the kept set is fixed. For example, 5 rows with keep = 3 removes the 2
        // oldest. With keep = 0, LIMIT 0 selects nothing, so all of the user's rows are deleted. A
        // negative LIMIT means no limit in SQLite, so nothing is deleted.
        final String _query = "DELETE FROM jobs_cache WHERE userId = ? AND id NOT IN (SELECT id FROM jobs_cache WHERE userId = ? ORDER BY syncedAt DESC, id DESC LIMIT ?)"; return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Not scoped to a user. This removes every user's cached rows.
        final String _query = "DELETE FROM jobs_cache"; return _query;
      }
    };
  }

  // Writes the whole list in one transaction, so either every row is stored or none is. An empty
  // list commits without changing anything.
  @Override
  @Nullable
  public Object insert(@NonNull final List<JobCacheEntity> rows,
      @NonNull final Continuation<? super Unit> $completion) {
    // true marks this as a write, so Room runs it on its transaction executor.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfJobCacheEntity.insert(rows);
          // The transaction is marked successful only after every row is written. If a row throws,
          // endTransaction rolls back the rows already written.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the interface's default replace body inside one transaction, so its steps commit together
  // or not at all, and readers never see a half-replaced set.
  @Override
  @Nullable
  public Object replace(@NonNull final String userId, @NonNull final List<JobCacheEntity> rows,
      @NonNull final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> JobCacheDao.DefaultImpls.replace(JobCacheDao_Impl.this, userId, rows, __cont), $completion);
  }

  @Override
  @Nullable
  public Object deleteForUser(@NonNull final String userId,
      @NonNull final Continuation<? super Unit> $completion) {
    // Deletes only this user's rows and leaves other users' cache alone.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is compiled once and reused. It must go back through release, or
        // later calls cannot reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForUser.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, userId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Release sits in the outer finally so the statement returns to the pool even when the
          // delete or the commit throws.
          __preparedStmtOfDeleteForUser.release(_stmt);
        }
      }
    }, $completion);
  }

  // keep is the most rows the user may keep after the call. The ordering that decides which rows
  // survive is in the SQL above.
  @Override
  @Nullable
  public Object prune(@NonNull final String userId, final int keep,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPrune.acquire();
        int _argIndex = 1;
        // The same userId is bound twice: index 1 limits what is deleted, and index 2 limits the
        // subquery that picks the rows to keep. If the two differed, another user's rows could
        // decide the kept set.
        _stmt.bindString(_argIndex, userId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, userId);
        _argIndex = 3;
        // keep binds to the LIMIT placeholder, index 3. It must stay last, to match the
        // placeholder order in the SQL.
        _stmt.bindLong(_argIndex, keep);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfPrune.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object clear(@NonNull final Continuation<? super Unit> $completion) {
    // Wipes the table for all users. Use deleteForUser to clear just one account.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the user's rows, newest published first. No match gives an empty list, never null.
  @Override
  @Nullable
  public Object all(@NonNull final String userId,
      @NonNull final Continuation<? super List<JobCacheEntity>> $completion) {
    // publishedAt is a string, so the sort is by text. It is only chronological if every value
    // uses the same sortable format.
    final String _sql = "SELECT * FROM jobs_cache WHERE userId = ? ORDER BY publishedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    // The signal lets Room abort the query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks a read, so no transaction is opened.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<JobCacheEntity>>() {
      @Override
      @NonNull
      public List<JobCacheEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once, before the loop, so the column order of
          // SELECT * does not matter. A missing column throws here instead of returning wrong
          // values.
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDisplayTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "displayTitle");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfQuota = CursorUtil.getColumnIndexOrThrow(_cursor, "quota");
          final int _cursorIndexOfTakenCount = CursorUtil.getColumnIndexOrThrow(_cursor, "takenCount");
          final int _cursorIndexOfReleasedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "releasedCount");
          final int _cursorIndexOfPointsValue = CursorUtil.getColumnIndexOrThrow(_cursor, "pointsValue");
          final int _cursorIndexOfWorkDurationMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "workDurationMinutes");
          final int _cursorIndexOfDurationMinMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMinMinutes");
          final int _cursorIndexOfDurationMaxMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMaxMinutes");
          final int _cursorIndexOfSubmitGraceMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "submitGraceMinutes");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "clientName");
          final int _cursorIndexOfClaimMode = CursorUtil.getColumnIndexOrThrow(_cursor, "claimMode");
          final int _cursorIndexOfEvidenceRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceRequired");
          final int _cursorIndexOfLocationText = CursorUtil.getColumnIndexOrThrow(_cursor, "locationText");
          final int _cursorIndexOfHardDeadlineAt = CursorUtil.getColumnIndexOrThrow(_cursor, "hardDeadlineAt");
          final int _cursorIndexOfPublishedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "publishedAt");
          final int _cursorIndexOfRecipientCount = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientCount");
          final int _cursorIndexOfCanTake = CursorUtil.getColumnIndexOrThrow(_cursor, "canTake");
          final int _cursorIndexOfTakeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "takeReason");
          final int _cursorIndexOfMyAssignmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "myAssignmentId");
          final int _cursorIndexOfMyAssignmentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "myAssignmentStatus");
          final int _cursorIndexOfMyStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "myStartedAt");
          final int _cursorIndexOfMyWorkDueAt = CursorUtil.getColumnIndexOrThrow(_cursor, "myWorkDueAt");
          final int _cursorIndexOfMyWorkDurationMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "myWorkDurationMinutes");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAt");
          // The list is presized to the row count so it never has to grow while filling.
          final List<JobCacheEntity> _result = new ArrayList<JobCacheEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpDisplayTitle;
            _tmpDisplayTitle = _cursor.getString(_cursorIndexOfDisplayTitle);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpQuota;
            _tmpQuota = _cursor.getInt(_cursorIndexOfQuota);
            final int _tmpTakenCount;
            _tmpTakenCount = _cursor.getInt(_cursorIndexOfTakenCount);
            final int _tmpReleasedCount;
            _tmpReleasedCount = _cursor.getInt(_cursorIndexOfReleasedCount);
            final int _tmpPointsValue;
            _tmpPointsValue = _cursor.getInt(_cursorIndexOfPointsValue);
            final int _tmpWorkDurationMinutes;
            _tmpWorkDurationMinutes = _cursor.getInt(_cursorIndexOfWorkDurationMinutes);
            final int _tmpDurationMinMinutes;
            _tmpDurationMinMinutes = _cursor.getInt(_cursorIndexOfDurationMinMinutes);
            final int _tmpDurationMaxMinutes;
            _tmpDurationMaxMinutes = _cursor.getInt(_cursorIndexOfDurationMaxMinutes);
            final int _tmpSubmitGraceMinutes;
            _tmpSubmitGraceMinutes = _cursor.getInt(_cursorIndexOfSubmitGraceMinutes);
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final String _tmpClientName;
            _tmpClientName = _cursor.getString(_cursorIndexOfClientName);
            final String _tmpClaimMode;
            _tmpClaimMode = _cursor.getString(_cursorIndexOfClaimMode);
            final boolean _tmpEvidenceRequired;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEvidenceRequired);
            _tmpEvidenceRequired = _tmp != 0;
            final String _tmpLocationText;
            _tmpLocationText = _cursor.getString(_cursorIndexOfLocationText);
            final String _tmpHardDeadlineAt;
            _tmpHardDeadlineAt = _cursor.getString(_cursorIndexOfHardDeadlineAt);
            final String _tmpPublishedAt;
            _tmpPublishedAt = _cursor.getString(_cursorIndexOfPublishedAt);
            final int _tmpRecipientCount;
            _tmpRecipientCount = _cursor.getInt(_cursorIndexOfRecipientCount);
            final boolean _tmpCanTake;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfCanTake);
            _tmpCanTake = _tmp_1 != 0;
            final String _tmpTakeReason;
            _tmpTakeReason = _cursor.getString(_cursorIndexOfTakeReason);
            final String _tmpMyAssignmentId;
            _tmpMyAssignmentId = _cursor.getString(_cursorIndexOfMyAssignmentId);
            final String _tmpMyAssignmentStatus;
            _tmpMyAssignmentStatus = _cursor.getString(_cursorIndexOfMyAssignmentStatus);
            final String _tmpMyStartedAt;
            _tmpMyStartedAt = _cursor.getString(_cursorIndexOfMyStartedAt);
            final String _tmpMyWorkDueAt;
            _tmpMyWorkDueAt = _cursor.getString(_cursorIndexOfMyWorkDueAt);
            final int _tmpMyWorkDurationMinutes;
            _tmpMyWorkDurationMinutes = _cursor.getInt(_cursorIndexOfMyWorkDurationMinutes);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final long _tmpSyncedAt;
            _tmpSyncedAt = _cursor.getLong(_cursorIndexOfSyncedAt);
            final JobCacheEntity _item = new JobCacheEntity(_tmpUserId,_tmpId,_tmpTitle,_tmpDisplayTitle,_tmpDescription,_tmpStatus,_tmpQuota,_tmpTakenCount,_tmpReleasedCount,_tmpPointsValue,_tmpWorkDurationMinutes,_tmpDurationMinMinutes,_tmpDurationMaxMinutes,_tmpSubmitGraceMinutes,_tmpCategoryName,_tmpClientName,_tmpClaimMode,_tmpEvidenceRequired,_tmpLocationText,_tmpHardDeadlineAt,_tmpPublishedAt,_tmpRecipientCount,_tmpCanTake,_tmpTakeReason,_tmpMyAssignmentId,_tmpMyAssignmentStatus,_tmpMyStartedAt,_tmpMyWorkDueAt,_tmpMyWorkDurationMinutes,_tmpVersion,_tmpSyncedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the query returned to Room's pool on every path, including
          // when mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one job for one user. Returns null when no row matches.
  @Override
  @Nullable
  public Object find(@NonNull final String userId, @NonNull final String id,
      @NonNull final Continuation<? super JobCacheEntity> $completion) {
    final String _sql = "SELECT * FROM jobs_cache WHERE userId = ? AND id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    _argIndex = 2;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<JobCacheEntity>() {
      @Override
      @Nullable
      public JobCacheEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDisplayTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "displayTitle");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfQuota = CursorUtil.getColumnIndexOrThrow(_cursor, "quota");
          final int _cursorIndexOfTakenCount = CursorUtil.getColumnIndexOrThrow(_cursor, "takenCount");
          final int _cursorIndexOfReleasedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "releasedCount");
          final int _cursorIndexOfPointsValue = CursorUtil.getColumnIndexOrThrow(_cursor, "pointsValue");
          final int _cursorIndexOfWorkDurationMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "workDurationMinutes");
          final int _cursorIndexOfDurationMinMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMinMinutes");
          final int _cursorIndexOfDurationMaxMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMaxMinutes");
          final int _cursorIndexOfSubmitGraceMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "submitGraceMinutes");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "clientName");
          final int _cursorIndexOfClaimMode = CursorUtil.getColumnIndexOrThrow(_cursor, "claimMode");
          final int _cursorIndexOfEvidenceRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceRequired");
          final int _cursorIndexOfLocationText = CursorUtil.getColumnIndexOrThrow(_cursor, "locationText");
          final int _cursorIndexOfHardDeadlineAt = CursorUtil.getColumnIndexOrThrow(_cursor, "hardDeadlineAt");
          final int _cursorIndexOfPublishedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "publishedAt");
          final int _cursorIndexOfRecipientCount = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientCount");
          final int _cursorIndexOfCanTake = CursorUtil.getColumnIndexOrThrow(_cursor, "canTake");
          final int _cursorIndexOfTakeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "takeReason");
          final int _cursorIndexOfMyAssignmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "myAssignmentId");
          final int _cursorIndexOfMyAssignmentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "myAssignmentStatus");
          final int _cursorIndexOfMyStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "myStartedAt");
          final int _cursorIndexOfMyWorkDueAt = CursorUtil.getColumnIndexOrThrow(_cursor, "myWorkDueAt");
          final int _cursorIndexOfMyWorkDurationMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "myWorkDurationMinutes");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAt");
          final JobCacheEntity _result;
          // Only the first row is mapped. Any further rows for the same userId and id are ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpDisplayTitle;
            _tmpDisplayTitle = _cursor.getString(_cursorIndexOfDisplayTitle);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpQuota;
            _tmpQuota = _cursor.getInt(_cursorIndexOfQuota);
            final int _tmpTakenCount;
            _tmpTakenCount = _cursor.getInt(_cursorIndexOfTakenCount);
            final int _tmpReleasedCount;
            _tmpReleasedCount = _cursor.getInt(_cursorIndexOfReleasedCount);
            final int _tmpPointsValue;
            _tmpPointsValue = _cursor.getInt(_cursorIndexOfPointsValue);
            final int _tmpWorkDurationMinutes;
            _tmpWorkDurationMinutes = _cursor.getInt(_cursorIndexOfWorkDurationMinutes);
            final int _tmpDurationMinMinutes;
            _tmpDurationMinMinutes = _cursor.getInt(_cursorIndexOfDurationMinMinutes);
            final int _tmpDurationMaxMinutes;
            _tmpDurationMaxMinutes = _cursor.getInt(_cursorIndexOfDurationMaxMinutes);
            final int _tmpSubmitGraceMinutes;
            _tmpSubmitGraceMinutes = _cursor.getInt(_cursorIndexOfSubmitGraceMinutes);
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final String _tmpClientName;
            _tmpClientName = _cursor.getString(_cursorIndexOfClientName);
            final String _tmpClaimMode;
            _tmpClaimMode = _cursor.getString(_cursorIndexOfClaimMode);
            final boolean _tmpEvidenceRequired;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEvidenceRequired);
            _tmpEvidenceRequired = _tmp != 0;
            final String _tmpLocationText;
            _tmpLocationText = _cursor.getString(_cursorIndexOfLocationText);
            final String _tmpHardDeadlineAt;
            _tmpHardDeadlineAt = _cursor.getString(_cursorIndexOfHardDeadlineAt);
            final String _tmpPublishedAt;
            _tmpPublishedAt = _cursor.getString(_cursorIndexOfPublishedAt);
            final int _tmpRecipientCount;
            _tmpRecipientCount = _cursor.getInt(_cursorIndexOfRecipientCount);
            final boolean _tmpCanTake;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfCanTake);
            _tmpCanTake = _tmp_1 != 0;
            final String _tmpTakeReason;
            _tmpTakeReason = _cursor.getString(_cursorIndexOfTakeReason);
            final String _tmpMyAssignmentId;
            _tmpMyAssignmentId = _cursor.getString(_cursorIndexOfMyAssignmentId);
            final String _tmpMyAssignmentStatus;
            _tmpMyAssignmentStatus = _cursor.getString(_cursorIndexOfMyAssignmentStatus);
            final String _tmpMyStartedAt;
            _tmpMyStartedAt = _cursor.getString(_cursorIndexOfMyStartedAt);
            final String _tmpMyWorkDueAt;
            _tmpMyWorkDueAt = _cursor.getString(_cursorIndexOfMyWorkDueAt);
            final int _tmpMyWorkDurationMinutes;
            _tmpMyWorkDurationMinutes = _cursor.getInt(_cursorIndexOfMyWorkDurationMinutes);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            final long _tmpSyncedAt;
            _tmpSyncedAt = _cursor.getLong(_cursorIndexOfSyncedAt);
            _result = new JobCacheEntity(_tmpUserId,_tmpId,_tmpTitle,_tmpDisplayTitle,_tmpDescription,_tmpStatus,_tmpQuota,_tmpTakenCount,_tmpReleasedCount,_tmpPointsValue,_tmpWorkDurationMinutes,_tmpDurationMinMinutes,_tmpDurationMaxMinutes,_tmpSubmitGraceMinutes,_tmpCategoryName,_tmpClientName,_tmpClaimMode,_tmpEvidenceRequired,_tmpLocationText,_tmpHardDeadlineAt,_tmpPublishedAt,_tmpRecipientCount,_tmpCanTake,_tmpTakeReason,_tmpMyAssignmentId,_tmpMyAssignmentStatus,_tmpMyStartedAt,_tmpMyWorkDueAt,_tmpMyWorkDurationMinutes,_tmpVersion,_tmpSyncedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the newest syncedAt among the user's rows, or null when the user has none cached.
  @Override
  @Nullable
  public Object syncedAt(@NonNull final String userId,
      @NonNull final Continuation<? super Long> $completion) {
    // MAX over zero rows still returns one row whose value is NULL, so an empty cache shows up as
    // a NULL column, not as a missing row.
    final String _sql = "SELECT MAX(syncedAt) FROM jobs_cache WHERE userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            // This is the empty-cache case. It is reported as null, not 0, so it cannot be
            // mistaken for a real timestamp.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getLong(0);
            }
          } else {
            // An aggregate query always returns one row, so this branch is only a fallback.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // The entity's columns are all strings, ints, longs or booleans, so no type converters are
  // needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
