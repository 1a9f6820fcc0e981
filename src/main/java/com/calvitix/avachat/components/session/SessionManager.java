/*
 * Times a chat session and a game session by reporting their start and end to the server and
 * keeping a local record for each. Starting asks the server for a session id and stores a record
 * with start_date_str and sent 0. A task repeated every 10 s writes the current time into
 * end_date_str of each open record, so an abandoned session still has an approximate end. Ending
 * reports to the server, sets sent to 1 and clears the field. The constructor also reports every
 * record left with sent 0 by earlier runs, using the duration from its stored start and end dates,
 * and then marks it sent.
 */
package com.calvitix.avachat.components.session;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.GDHandler;
import com.calvitix.avachat.components.thread.Dispatch;
import com.calvitix.avachat.components.thread.DispatchQueue;
import com.calvitix.avachat.components.utils.Devices;
import com.calvitix.avachat.database.database.GDDatabase;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.database.database.GDParser;
import com.calvitix.avachat.database.database.GDSqliteDatabase;
import com.calvitix.avachat.database.databaseobjects.ACChatRecord;
import com.calvitix.avachat.database.databaseobjects.ACGameRecord;
import com.calvitix.avachat.network.ACClient;

import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SessionManager {

    private boolean alreadyInit;
    private ACController controller;
    /**
     * The open record, or null when none is open. It is cleared only after the server accepts the
     * end and the local sent flag is written.
     */
    private ACChatRecord chatSession;
    private ACGameRecord gameSession;
    /**
     * The periodic end-date writes and the private setters are dispatched onto this queue.
     */
    private DispatchQueue saveSessionQueue;
    private Runnable saveRunnable;
    private GDHandler handler;
    /**
     * Cached so the device name is looked up only once.
     */
    private String machineCode;
    /**
     * Set while a game-start request is in flight so repeated calls cannot start a second session.
     * It is reset in the callback whether the request succeeds or fails.
     */
    private boolean alreadyRunStartGameSession;

    public SessionManager(ACController controller) {
        this.controller = controller;
        // Sets up the repeating save task and then reports earlier runs' sessions.
        if (!alreadyInit) {
            alreadyInit = true;
            saveSessionQueue = new DispatchQueue("save_session_queue");
            handler = new GDHandler();
            final SessionManager manager = this;
            // Periodically stamps the end date of the running sessions
            saveRunnable = new Runnable() {
                @Override
                public void run() {
                    manager.saveSessionData();
                    // Re-posting after each save makes the task repeat every 10000 ms (10 s).
                    manager.handler.postDelayed(manager.saveRunnable, 10000);
                }
            };
            handler.postDelayed(saveRunnable, 10000);
            handleStartOrActivateApp();
        }
    }

    public ACController getController() {
        return controller;
    }

    /**
     * A record is updated only while its sent flag is 0 and an account is present. The stored
     * end_date_str is therefore at most about 10 s behind when the app stops, and
     * loadAndSendPreviousSessionData relies on it to compute durations.
     */
    private void saveSessionData() {
        final SessionManager manager = this;
        Dispatch.dispatchAsync(saveSessionQueue, new Dispatch.Executor() {

            @Override
            public void execute() {
                if (manager.chatSession != null && manager.chatSession.sent == 0 && manager.getController().getClient().gameAccount.id != null) {
                    manager.getController().getDatabase().updateObject(manager.chatSession, "end_date_str", currentDateStr(), null);
                }
                if (manager.gameSession != null && manager.gameSession.sent == 0 && manager.getController().getAvachat().getGameAccountIdentifier() != null) {
                    manager.getController().getDatabase().updateObject(manager.gameSession, "end_date_str", currentDateStr(), null);
                }
            }
        });
    }

    /**
     * UTC and Locale.US give the same string format on every device, so the stored strings parse
     * back with GDParser.getDefaultFormat.
     */
    private static String currentDateStr() {
        String dateStr = GDParser.stringFromDate(new Date(), GDParser.getDefaultFormat(), TimeZone.getTimeZone("UTC"),
                Locale.US);
        return dateStr;
    }

    /**
     * Returns the cached name after the first lookup.
     */
    private String deviceModels() {
        if (this.machineCode != null) {
            return this.machineCode;
        } else {
            this.machineCode = Devices.getDeviceName();
            return this.machineCode;
        }
    }

    /**
     * Also called from the constructor, so unsent records are reported each time it runs.
     */
    public void handleStartOrActivateApp() {
        loadAndSendPreviousSessionData();
    }

    /**
     * Assigning through saveSessionQueue orders the change with any pending saveSessionData tasks
     * on that queue.
     */
    private void setChatSession(final ACChatRecord chatSession) {
        final SessionManager manager = this;
        Dispatch.dispatchAsync(saveSessionQueue, new Dispatch.Executor() {
            @Override
            public void execute() {
                manager.chatSession = chatSession;
            }
        });

    }

    private void setGameSession(final ACGameRecord gameSession) {
        final SessionManager manager = this;
        Dispatch.dispatchAsync(saveSessionQueue, new Dispatch.Executor() {
            @Override
            public void execute() {
                manager.gameSession = gameSession;
            }
        });
    }

    /**
     * Does nothing when the client has no game account. The server's session id becomes the local
     * record's id.
     */
    public void startChatSession() {
        if (this.getController().getClient().gameAccount != null) {
            final SessionManager manager = this;
            this.getController().getClient().opForSessionMarkStart(this.getController().getClient().gameAccount.id, deviceModels(), new ACClient.SessionIdErrorBlock() {

                @Override
                public void block(Long sessionID, GDError error) {
                    if (error == null) {
                        AbstractMap<String, Object> data = new HashMap<String, Object>();
                        data.put("id", sessionID);
                        data.put("game_account_id", manager.getController().getClient().gameAccount.id);
                        data.put("start_date_str", currentDateStr());
                        // 0 marks the record as open and unreported.
                        data.put("sent", new Long(0));
                        manager.getController().getDatabase().objectOfClass(ACChatRecord.class, data, new GDDatabase.CompletionWithObject() {
                            @Override
                            public void completion(GDDatabaseObject object) {
                                // The end date is stamped right away, so even a session shorter
                                // than 10 s has one.
                                manager.chatSession = (ACChatRecord) object;
                                manager.saveSessionData();
                            }
                        });
                    } else if (error.getMessage() != null) {
                        Log.d("avachat", String.format("error when log chat session start %s", error.getMessage()));
                    }
                }
            });
        }
    }

    /**
     * Sends no duration. If the call fails, chatSession and its sent 0 are kept, so a later call
     * can retry and the next start still reports the record.
     */
    public void endChatSession() {
        if (this.chatSession != null) {
            final SessionManager manager = this;
            this.getController().getClient().opForSessionMarkEnd(this.getController().getClient().gameAccount.id, this.chatSession.id, null, new ACClient.ErrorBlock() {

                @Override
                public void block(GDError error) {
                    if (error == null) {
                        manager.getController().getDatabase().updateObject(manager.chatSession, "sent", new Long(1), new GDDatabase.Completion() {
                            @Override
                            public void completion() {
                                // Cleared only after sent is written, so a saveSessionData run in
                                // between skips the record because of its sent check.
                                manager.chatSession = null;
                            }
                        });
                    } else if (error.getMessage() != null) {
                        Log.d("avachat", String.format("error when log chat session end %s", error.getMessage()));
                    }
                }
            });
        }
    }

    public void startGameSession() {
        // Proceeds only when a game account identifier exists, no start request is pending and no
        // game session is open.
        if (this.getController().getAvachat().getGameAccountIdentifier() != null && !this.alreadyRunStartGameSession) {
            if (this.gameSession == null) {
                this.alreadyRunStartGameSession = true;
                final SessionManager manager = this;
                this.getController().getClient().opForGameSessionMarkStart(this.getController().getAvachat().getGameAccountIdentifier(),
                        this.getController().getClient().server.identifier, deviceModels(), new ACClient.SessionIdErrorBlock() {

                            @Override
                            public void block(Long sessionID, GDError error) {
                                if (error == null) {
                                    AbstractMap<String, Object> data = new HashMap<String, Object>();
                                    data.put("id", sessionID);
                                    data.put("identifier", manager.getController().getAvachat().getGameAccountIdentifier());
                                    data.put("server_identifier", manager.getController().getClient().server.identifier);
                                    data.put("start_date_str", currentDateStr());
                                    data.put("sent", new Long(0));
                                    manager.getController().getDatabase().objectOfClass(ACGameRecord.class, data, new GDDatabase.CompletionWithObject() {
                                        @Override
                                        public void completion(GDDatabaseObject object) {
                                            manager.gameSession = (ACGameRecord) object;
                                            manager.saveSessionData();
                                        }
                                    });
                                } else if (error.getMessage() != null) {
                                    Log.d("avachat", String.format("error when log game session start %s", error.getMessage()));
                                }
                                // Runs on both success and failure so a later call can start
                                // again.
                                SessionManager.this.alreadyRunStartGameSession = false;
                            }
                        });
            }
        }
    }

    public void endGameSession() {
        if (this.gameSession != null) {
            final SessionManager manager = this;
            // Same flow as endChatSession, keyed by the game account identifier instead of the
            // account id.
            this.getController().getClient().opForGameSessionMarkEnd(this.getController().getAvachat().getGameAccountIdentifier(), this.gameSession.id, null, new ACClient.ErrorBlock() {

                @Override
                public void block(GDError error) {
                    if (error == null) {
                        manager.getController().getDatabase().updateObject(manager.gameSession, "sent", new Long(1), new GDDatabase.Completion() {
                            @Override
                            public void completion() {
                                manager.gameSession = null;
                            }
                        });
                    } else if (error.getMessage() != null) {
                        Log.d("avachat", String.format("error when log game session end %s", error.getMessage()));
                    }
                }
            });
        }
    }

    // Reports sessions left unsent from earlier runs
    private void loadAndSendPreviousSessionData() {
        final SessionManager manager = this;
        // The SQL runs inside the database block, and the resulting records are then handed to the
        // list block.
        this.getController().getDatabase().query(ACGameRecord.class, new GDDatabase.DBBlockReturnArray() {
            @Override
            public List block(SQLiteDatabase db) {
                // The table name is the record class's simple name.
                String sql = String.format("SELECT * FROM %s WHERE sent = 0", ACGameRecord.class.getSimpleName());
                Cursor cursor = db.rawQuery(sql, new String[]{});
                List array = GDSqliteDatabase.arrayDataFromCursor(cursor, ACGameRecord.class);
                return array;
            }
        }, new GDDatabase.ListBlock() {
            @Override
            public void block(List<GDDatabaseObject> array) {
                for (GDDatabaseObject obj : array) {
                    final ACGameRecord record = (ACGameRecord) obj;
                    // Only a record with both dates non-empty can be timed and reported. Any other
                    // record is marked sent without a report.
                    if (record.start_date_str != null && record.start_date_str.length() != 0 && record.end_date_str != null
                            && record.end_date_str.length() != 0) {

                        Date startDate = GDParser.dateFromString(record.start_date_str, GDParser.getDefaultFormat());
                        Date endDate = GDParser.dateFromString(record.end_date_str, GDParser.getDefaultFormat());
                        // Integer division drops the milliseconds. For example, 330999 ms gives
                        // 330 s.
                        Long durationSeconds = new Long((endDate.getTime() - startDate.getTime()) / 1000);
                        manager.getController().getClient().opForGameSessionMarkEnd(record.identifier, record.id, durationSeconds,
                                new ACClient.ErrorBlock() {
                                    @Override
                                    public void block(GDError error) {
                                        if (error == null) {
                                            manager.getController().getDatabase().updateObject(record, "sent", new Long(1), null);
                                        } else {
                                            // err:session_not_found counts as settled, so the
                                            // record is marked sent and not retried. Any other
                                            // error leaves sent 0, so the record is reported again
                                            // on the next start.
                                            if ("err:session_not_found".equals(error.getMessage())) {
                                                manager.getController().getDatabase().updateObject(record, "sent", new Long(1), null);
                                            } else {
                                                Log.d("avachat", String.format("error when log game session end %s", error.getMessage()));
                                            }
                                        }

                                    }
                                });
                    } else {
                        // Incomplete records are closed locally so they are not queried again.
                        manager.getController().getDatabase().updateObject(record, "sent", new Long(1), null);
                    }
                }
            }
        });
        // Same flow for chat records, reported with their game_account_id through
        // opForSessionMarkEnd.
        this.getController().getDatabase().query(ACChatRecord.class, new GDDatabase.DBBlockReturnArray() {
            @Override
            public List block(SQLiteDatabase db) {
                String sql = String.format("SELECT * FROM %s WHERE sent = 0", ACChatRecord.class.getSimpleName());
                Cursor cursor = db.rawQuery(sql, new String[]{});
                List array = GDSqliteDatabase.arrayDataFromCursor(cursor, ACChatRecord.class);
                return array;
            }
        }, new GDDatabase.ListBlock() {
            @Override
            public void block(List<GDDatabaseObject> array) {
                for (GDDatabaseObject obj : array) {
                    final ACChatRecord record = (ACChatRecord) obj;
                    if (record.start_date_str != null && record.start_date_str.length() != 0 && record.end_date_str != null
                            && record.end_date_str.length() != 0) {

                        Date startDate = GDParser.dateFromString(record.start_date_str, GDParser.getDefaultFormat());
                        Date endDate = GDParser.dateFromString(record.end_date_str, GDParser.getDefaultFormat());
                        Long durationSeconds = new Long((endDate.getTime() - startDate.getTime()) / 1000);
                        manager.getController().getClient().opForSessionMarkEnd(record.game_account_id, record.id, durationSeconds,
                                new ACClient.ErrorBlock() {
                                    @Override
                                    public void block(GDError error) {
                                        if (error == null) {
                                            manager.getController().getDatabase().updateObject(record, "sent", new Long(1), null);
                                        } else {
                                            if ("err:session_not_found".equals(error.getMessage())) {
                                                manager.getController().getDatabase().updateObject(record, "sent", new Long(1), null);
                                            } else {
                                                Log.d("avachat", String.format("error when log chat session end %s", error.getMessage()));
                                            }

                                        }
                                    }
                                });
                    } else {
                        manager.getController().getDatabase().updateObject(record, "sent", new Long(1), null);
                    }
                }
            }
        });
    }
}
