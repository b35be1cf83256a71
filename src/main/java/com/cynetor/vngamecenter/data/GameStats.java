/*
 * Turns a JSON statistics payload for one football game into typed objects: a list of scoring
 * entries plus one stat block per team. GameStats.load unwraps the object stored under the
 * "statistics" key and hands its "home" and "visiting" objects to TeamStats and its "scores" array
 * to Scores. TeamStats.load reads flat counters and small nested groups, then builds ten
 * per-player lists, each from its own array under "stats". Every list type clears itself and adds
 * one entry per JSON object element. Missing keys become 0, 0.0 or the null fallback, so partial
 * payloads still load.
 */
package com.cynetor.vngamecenter.data;

import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the result of the last load call; the three fields stay null until load or the JSON
 * constructor runs, and each load replaces all three with new objects.
 */
public class GameStats {

    /**
     * One scoring entry from the "scores" array, filled only through load; the strings are kept
     * exactly as Utils.JSON.optString returns them.
     */
    public static class Score {

        protected String m_Score;
        protected String m_PlayGuid;
        protected String m_PATGuid;
        protected String m_Description;
        protected int m_Quarter;
        /**
         * Read from "home_score" with true as the fallback, so an entry without that key counts as
         * a home-side entry after load.
         */
        protected boolean m_HomeScore;
        protected String m_GameClock;

        /**
         * Leaves every field at the Java default, so m_HomeScore is false here even though load
         * would make it true for a JSON object lacking "home_score".
         */
        public Score() {

        }

        /**
         * Passing null leaves the instance exactly as the no-argument constructor would, because
         * load ignores null.
         */
        public Score(JSONObject data) {

            this.load(data);
        }

        public String getScore() {

            return m_Score;
        }

        public String getPlayGuid() {

            return m_PlayGuid;
        }

        public String getPATGuid() {

            return m_PATGuid;
        }

        public String getDescription() {

            return m_Description;
        }

        public String getGameClock() {

            return m_GameClock;
        }

        public int getQuarter() {

            return m_Quarter;
        }

        public boolean getHomeScore() {

            return m_HomeScore;
        }

        /**
         * Overwrites each field from the object; with null input nothing changes, so a second
         * load(null) keeps the previous entry's values.
         */
        public void load(JSONObject data) {

            if (data != null) {

                m_Score = Utils.JSON.optString(data, "score", null);
                m_Description = Utils.JSON.optString(data, "description", null);
                m_GameClock = Utils.JSON.optString(data, "clock", null);
                // optInt gives 0 when "quarter" is missing or not numeric, so 0 means the period
                // is unknown, not a real quarter.
                m_Quarter = data.optInt("quarter", 0);
                m_HomeScore = data.optBoolean("home_score", true);
                m_PlayGuid = Utils.JSON.optString(data, "play_guid", null);
                m_PATGuid = Utils.JSON.optString(data, "pat_guid", null);
            }
        }
    }

    /**
     * Ordered list of scoring entries kept in the same order as the source array, minus any
     * elements that are not JSON objects.
     */
    public static class Scores extends ArrayList<Score> {

        private static final long serialVersionUID = 1L;

        public Scores() {

        }

        public Scores(JSONArray list) {

            this.load(list);
        }

        /**
         * Replaces the whole list: it clears first, so calling load twice never piles up entries
         * from both arrays.
         */
        public void load(JSONArray list) {

            int count;

            this.clear();

            // A null array gives a count of 0, so the loop is skipped and the list ends up empty
            // rather than null.
            count = (list != null) ? list.length() : 0;

            for (int index = 0; index < count; index++) {

                // optJSONObject returns null for elements that are not objects. For example, the
                // array [{...}, 5, {...}] yields two Score entries, and list positions then no
                // longer match array indexes.
                JSONObject data = list.optJSONObject(index);

                if (data != null) {

                    this.add(new Score(data));
                }
            }
        }
    }

    /**
     * Statistics for one team: flat totals read directly from the team object, plus ten player
     * lists built from the nested "stats" object. The list fields stay null until load runs with
     * non-null data.
     */
    public static class TeamStats {

        /**
         * Set to true by load and then overwritten by GameStats.load through setHomeTeam, so its
         * final value comes from the caller, not the JSON.
         */
        protected boolean m_HomeTeam;

        /**
         * Total and per-period points come from the nested "score" object; they are stored
         * separately and are not checked against each other.
         */
        protected int m_Score;
        protected int m_Q1Score;
        protected int m_Q2Score;
        protected int m_Q3Score;
        protected int m_Q4Score;
        protected int m_OTScore;

        protected int m_TotalPlays;
        protected int m_TotalYards;
        protected int m_PassingYards;
        protected int m_RushingYards;
        protected int m_FirstDowns;
        protected int m_PenaltyCount;
        protected int m_PenaltyYardTotal;
        protected int m_Turnovers;
        /**
         * Kept as the raw string from "time_of_possession"; nothing parses it into a duration.
         */
        protected String m_TimeOfPossession;
        protected int m_ThirdDownConversions;
        protected int m_ThirdDownAttempts;
        protected int m_FourthDownConversions;
        protected int m_FourthDownAttempts;

        /**
         * The three Returns fields share one type but come from three different arrays, so callers
         * pick the category through the getter rather than the element type.
         */
        protected Passes m_Passes;
        protected Rushes m_Rushes;
        protected Receptions m_Receptions;
        protected Returns m_PuntReturns;
        protected Returns m_KickoffReturns;
        protected Returns m_MiscReturns;
        protected Kicks m_Kicks;
        protected Punts m_Punts;
        protected Defences m_Defences;
        protected Kickoffs m_Kickoffs;

        /**
         * Defensive rows built from the "defensive" array. Like every list here, load clears first
         * and skips elements that are not objects.
         */
        public static class Defences extends ArrayList<Defence> {

            private static final long serialVersionUID = 1L;

            public Defences() {

            }

            public Defences(JSONArray list) {

                this.load(list);
            }

            /**
             * Only non-null objects reach new Defence(data), which matters because Defence.load
             * reads the object without checking for null.
             */
            public void load(JSONArray list) {

                int count;

                this.clear();

                count = (list != null) ? list.length() : 0;

                for (int index = 0; index < count; index++) {

                    JSONObject data = list.optJSONObject(index);

                    if (data != null) {

                        this.add(new Defence(data));
                    }
                }
            }
        }

        /**
         * Kickoff rows from the "kickoffs" array, filled with the same clear-then-add loop as the
         * other list types.
         */
        public static class Kickoffs extends ArrayList<Kickoff> {

            private static final long serialVersionUID = 1L;

            public Kickoffs() {

            }

            public Kickoffs(JSONArray list) {

                this.load(list);
            }

            public void load(JSONArray list) {

                int count;

                this.clear();

                // With a null array the count is 0, leaving an empty list; this happens whenever
                // the team's "stats" object or its "kickoffs" key is absent.
                count = (list != null) ? list.length() : 0;

                for (int index = 0; index < count; index++) {

                    JSONObject data = list.optJSONObject(index);

                    if (data != null) {

                        this.add(new Kickoff(data));
                    }
                }
            }
        }

        /**
         * Punting rows from the "punting" array, built one Punt per object element in array order.
         */
        public static class Punts extends ArrayList<Punt> {

            private static final long serialVersionUID = 1L;

            public Punts() {

            }

            public Punts(JSONArray list) {

                this.load(list);
            }

            public void load(JSONArray list) {

                int count;

                this.clear();

                count = (list != null) ? list.length() : 0;

                for (int index = 0; index < count; index++) {

                    JSONObject data = list.optJSONObject(index);

                    if (data != null) {

                        this.add(new Punt(data));
                    }
                }
            }
        }

        /**
         * Kicking rows from the "kicking" array; each element becomes one Kick holding field goal
         * and extra point counts.
         */
        public static class Kicks extends ArrayList<Kick> {

            private static final long serialVersionUID = 1L;

            public Kicks() {

            }

            public Kicks(JSONArray list) {

                this.load(list);
            }

            public void load(JSONArray list) {

                int count;

                this.clear();

                count = (list != null) ? list.length() : 0;

                for (int index = 0; index < count; index++) {

                    JSONObject data = list.optJSONObject(index);

                    if (data != null) {

                        this.add(new Kick(data));
                    }
                }
            }
        }

        /**
         * Shared list type for punt, kickoff and miscellaneous returns; TeamStats makes three
         * separate instances, one per source array.
         */
        public static class Returns extends ArrayList<Return> {

            private static final long serialVersionUID = 1L;

            public Returns() {

            }

            public Returns(JSONArray list) {

                this.load(list);
            }

            public void load(JSONArray list) {

                int count;

                this.clear();

                count = (list != null) ? list.length() : 0;

                for (int index = 0; index < count; index++) {

                    JSONObject data = list.optJSONObject(index);

                    if (data != null) {

                        this.add(new Return(data));
                    }
                }
            }
        }

        /**
         * Receiving rows from the "receiving" array, in source order.
         */
        public static class Receptions extends ArrayList<Reception> {

            private static final long serialVersionUID = 1L;

            public Receptions() {

            }

            public Receptions(JSONArray list) {

                this.load(list);
            }

            public void load(JSONArray list) {

                int count;

                this.clear();

                count = (list != null) ? list.length() : 0;

                for (int index = 0; index < count; index++) {

                    JSONObject data = list.optJSONObject(index);

                    if (data != null) {

                        this.add(new Reception(data));
                    }
                }
            }
        }

        /**
         * Rushing rows from the "rushing" array, in source order.
         */
        public static class Rushes extends ArrayList<Rush> {

            private static final long serialVersionUID = 1L;

            public Rushes() {

            }

            public Rushes(JSONArray list) {

                this.load(list);
            }

            public void load(JSONArray list) {

                int count;

                this.clear();

                count = (list != null) ? list.length() : 0;

                for (int index = 0; index < count; index++) {

                    JSONObject data = list.optJSONObject(index);

                    if (data != null) {

                        this.add(new Rush(data));
                    }
                }
            }
        }

        /**
         * Passing rows from the "passing" array, in source order.
         */
        public static class Passes extends ArrayList<Pass> {

            private static final long serialVersionUID = 1L;

            public Passes() {

            }

            public Passes(JSONArray list) {

                this.load(list);
            }

            public void load(JSONArray list) {

                int count;

                this.clear();

                count = (list != null) ? list.length() : 0;

                for (int index = 0; index < count; index++) {

                    JSONObject data = list.optJSONObject(index);

                    if (data != null) {

                        this.add(new Pass(data));
                    }
                }
            }
        }

        /**
         * One player's defensive line. Like the other player row types, it has a display name, a
         * key and integer counters that default to 0.
         */
        public static class Defence {

            protected String m_Player;
            protected String m_Key;

            protected int m_Trackles;
            protected int m_Assists;
            protected int m_Sacks;
            protected int m_ForcedFumbles;
            protected int m_Interceptions;
            protected int m_TackleForLoss;

            public Defence() {

            }

            public Defence(JSONObject data) {

                this.load(data);
            }

            /**
             * Expects a non-null object, which the Defences loop guarantees; each counter falls
             * back to 0 when its key is missing or not numeric.
             */
            public void load(JSONObject data) {

                m_Player = Utils.JSON.optString(data, "player", null);
                m_Key = Utils.JSON.optString(data, "key", null);

                // The "tackles" value is stored in m_Trackles and returned by getTrackles.
                m_Trackles = data.optInt("tackles", 0);
                m_Assists = data.optInt("assists", 0);
                m_Sacks = data.optInt("sacks", 0);
                m_ForcedFumbles =  data.optInt("forced_fumbles", 0);
                m_Interceptions = data.optInt("interceptions", 0);
                // The "loss" key supplies the tackle-for-loss count.
                m_TackleForLoss = data.optInt("loss", 0);
            }

            /**
             * Returns Utils.Str.addSpacesAfterDots applied to the stored name on every call, not
             * the raw field, while getKey returns its value as stored.
             */
            public String getPlayer() {

                return Utils.Str.addSpacesAfterDots(m_Player);
            }

            public String getKey() {

                return m_Key;
            }

            public int getTrackles() {

                return m_Trackles;
            }

            public int getAssists() {

                return m_Assists;
            }

            public int getSacks() {

                return m_Sacks;
            }

            /**
             * Returns the "forced_fumbles" count under this method name.
             */
            public int getForcedFumblese() {

                return m_ForcedFumbles;
            }

            public int getInterceptions() {

                return m_Interceptions;
            }

            public int getTackleForLoss() {

                return m_TackleForLoss;
            }
        }

        /**
         * One player's kickoff line: kick count, yards, touchbacks and return yards allowed, all
         * read as integers.
         */
        public static class Kickoff {

            protected String m_Player;
            protected String m_Key;
            protected int m_Count;
            protected int m_Yards;
            protected int m_Touchbacks;
            protected int m_ReturnYards;

            public Kickoff() {

            }

            public Kickoff(JSONObject data) {

                this.load(data);
            }

            /**
             * Needs non-null data, which the Kickoffs loop ensures; the four counters default to
             * 0.
             */
            public void load(JSONObject data) {

                m_Player = Utils.JSON.optString(data, "player", null);
                m_Key = Utils.JSON.optString(data, "key", null);

                m_Count = data.optInt("count", 0);
                m_Yards = data.optInt("yards", 0);
                m_Touchbacks = data.optInt("touchbacks", 0);
                m_ReturnYards = data.optInt("return_yards", 0);
            }

            public String getPlayer() {

                return Utils.Str.addSpacesAfterDots(m_Player);
            }

            public String getKey() {

                return m_Key;
            }

            public int getCount() {

                return m_Count;
            }

            public int getYards() {

                return m_Yards;
            }

            public int getTouchbacks() {

                return m_Touchbacks;
            }

            public int getReturnYards() {

                return m_ReturnYards;
            }
        }

        /**
         * One player's punting line. The average is a double taken from the feed, while count,
         * yards and long are integers.
         */
        public static class Punt {

            protected String m_Player;
            protected String m_Key;
            protected int m_Count;
            protected int m_Yards;
            protected double m_Average;
            protected int m_Long;

            public Punt() {

            }

            public Punt(JSONObject data) {

                this.load(data);
            }

            public void load(JSONObject data) {

                m_Player = Utils.JSON.optString(data, "player", null);
                m_Key = Utils.JSON.optString(data, "key", null);

                m_Count = data.optInt("count", 0);
                m_Yards = data.optInt("yards", 0);
                // The average is read from "average" and is not recomputed from yards and count.
                // With count 4 and yards 180, a missing "average" key still gives 0.0, not 45.0.
                m_Average = data.optDouble("average", 0);
                m_Long = data.optInt("long", 0);
            }

            public String getPlayer() {

                return Utils.Str.addSpacesAfterDots(m_Player);
            }

            public String getKey() {

                return m_Key;
            }

            public int getCount() {

                return m_Count;
            }

            public int getYards() {

                return m_Yards;
            }

            public double getAverage() {

                return m_Average;
            }

            public int getLong() {

                return m_Long;
            }
        }

        /**
         * One player's kicking line with field goal and extra point made/attempt pairs, longest
         * field goal and total points.
         */
        public static class Kick {

            protected String m_Player;
            protected String m_Key;

            protected int m_FieldGoals;
            protected int m_FieldGoalAttempts;
            protected double m_FieldGoalAverage;
            protected int m_ExtraPoints;
            protected int m_ExtraPointsAttempts;
            protected int m_LongKick;
            protected int m_Points;

            public Kick() {

            }

            public Kick(JSONObject data) {

                this.load(data);
            }

            public void load(JSONObject data) {

                m_Player = Utils.JSON.optString(data, "player", null);
                m_Key = Utils.JSON.optString(data, "key", null);

                m_FieldGoals = data.optInt("field_goals", 0);
                m_FieldGoalAttempts = data.optInt("field_goal_attempts", 0);
                // Taken as sent from "field_goal_average" with a 0 fallback; it is not derived
                // from the made and attempted counts.
                m_FieldGoalAverage = data.optDouble("field_goal_average", 0);
                m_ExtraPoints = data.optInt("extra_points", 0);
                m_ExtraPointsAttempts = data.optInt("extra_point_attempts", 0);
                // The longest field goal comes from "field_goal_long" and is exposed as
                // getLongKick.
                m_LongKick = data.optInt("field_goal_long", 0);
                // The points figure is stored as sent; it is not recomputed from field goals and
                // extra points.
                m_Points = data.optInt("points", 0);
            }

            public String getPlayer() {

                return Utils.Str.addSpacesAfterDots(m_Player);
            }

            public String getKey() {

                return m_Key;
            }

            public int getFieldGoals() {

                return m_FieldGoals;
            }

            public int getFieldGoalAttempts() {

                return m_FieldGoalAttempts;
            }

            public double getFieldGoalAverage() {

                return m_FieldGoalAverage;
            }

            public int getExtraPoints() {

                return m_ExtraPoints;
            }

            public int getExtraPointsAttempts() {

                return m_ExtraPointsAttempts;
            }

            public int getLongKick() {

                return m_LongKick;
            }

            public int getPoints() {

                return m_Points;
            }
        }

        /**
         * One player's return line, used for punt, kickoff and misc returns alike; which category
         * it belongs to depends only on the list that holds it.
         */
        public static class Return {

            protected String m_Player;
            protected String m_Key;
            protected int m_Returns;
            protected int m_Touchdowns;
            protected int m_Yards;
            protected double m_Average;
            protected int m_Long;

            public Return() {

            }

            public Return(JSONObject data) {

                this.load(data);
            }

            /**
             * All counters default to 0 and the average to 0.0 when keys are absent, so a row with
             * only "player" set still loads.
             */
            public void load(JSONObject data) {

                m_Player = Utils.JSON.optString(data, "player", null);
                m_Key = Utils.JSON.optString(data, "key", null);

                m_Returns = data.optInt("returns", 0);
                m_Touchdowns = data.optInt("touchdowns", 0);
                m_Yards = data.optInt("yards", 0);
                m_Average = data.optDouble("average", 0);
                m_Long = data.optInt("long", 0);
            }

            public String getPlayer() {

                return Utils.Str.addSpacesAfterDots(m_Player);
            }

            public String getKey() {

                return m_Key;
            }

            public int getReturns() {

                return m_Returns;
            }

            public int getYards() {

                return m_Yards;
            }

            public int getTouchdowns() {

                return m_Touchdowns;
            }

            public double getAverage() {

                return m_Average;
            }

            public int getLong() {

                return m_Long;
            }
        }

        /**
         * One player's receiving line: receptions, targets, touchdowns, yards, fumbles, longest
         * catch and average.
         */
        public static class Reception {

            protected String m_Player;
            protected String m_Key;
            protected int m_Receptions;
            protected int m_Target;
            protected int m_Touchdowns;
            protected int m_Yards;
            protected int m_Fumbles;
            protected int m_Long;
            protected double m_Average;

            public Reception() {

            }

            public Reception(JSONObject data) {

                this.load(data);
            }

            /**
             * Reads every key with a 0 or 0.0 fallback; the average is taken from "average" rather
             * than computed from yards and receptions.
             */
            public void load(JSONObject data) {

                m_Player = Utils.JSON.optString(data, "player", null);
                m_Key = Utils.JSON.optString(data, "key", null);

                m_Receptions = data.optInt("receptions", 0);
                // The "target" key supplies the target count returned by getTarget.
                m_Target = data.optInt("target", 0);
                m_Touchdowns = data.optInt("touchdowns", 0);
                m_Yards = data.optInt("yards", 0);
                m_Fumbles = data.optInt("fumbles", 0);
                m_Yards = data.optInt("yards", 0);
                m_Long = data.optInt("long", 0);
                m_Average = data.optDouble("average", 0);
            }

            public String getPlayer() {

                return Utils.Str.addSpacesAfterDots(m_Player);
            }

            public String getKey() {

                return m_Key;
            }

            public int getReceptions() {

                return m_Receptions;
            }

            public int getTarget() {

                return m_Target;
            }

            public int getTouchdowns() {

                return m_Touchdowns;
            }

            public int getFumbles() {

                return m_Fumbles;
            }

            public int getYards() {

                return m_Yards;
            }

            public int getLong() {

                return m_Long;
            }

            public double getAverage() {

                return m_Average;
            }
        }

        /**
         * One player's rushing line. The average is read from the feed, so carries times average
         * need not equal yards.
         */
        public static class Rush {

            protected String m_Player;
            protected String m_Key;
            protected int m_Carries;
            protected int m_Touchdowns;
            protected int m_Fumbles;
            protected int m_Yards;
            protected double m_Average;
            protected int m_Long;

            public Rush() {

            }

            public Rush(JSONObject data) {

                this.load(data);
            }

            /**
             * Counters default to 0; data must be non-null, which the Rushes loop ensures.
             */
            public void load(JSONObject data) {

                m_Player = Utils.JSON.optString(data, "player", null);
                m_Key = Utils.JSON.optString(data, "key", null);

                m_Carries = data.optInt("carries", 0);
                m_Touchdowns = data.optInt("touchdowns", 0);
                m_Fumbles = data.optInt("fumbles", 0);
                m_Yards = data.optInt("yards", 0);
                m_Long = data.optInt("long", 0);
                m_Average = data.optDouble("average", 0);
            }

            public String getPlayer() {

                return Utils.Str.addSpacesAfterDots(m_Player);
            }

            public String getKey() {

                return m_Key;
            }

            public int getCarries() {

                return m_Carries;
            }

            public int getTouchdowns() {

                return m_Touchdowns;
            }

            public int getFumbles() {

                return m_Fumbles;
            }

            public int getYards() {

                return m_Yards;
            }

            public double getAverage() {

                return m_Average;
            }

            public int getLong() {

                return m_Long;
            }
        }

        /**
         * One player's passing line with completion, attempt, touchdown, yard and interception
         * counts plus a rating.
         */
        public static class Pass {

            protected String m_Player;
            protected String m_Key;
            protected int m_Completions;
            protected int m_Attempts;
            protected int m_Touchdowns;
            protected int m_Yards;
            protected int m_Interceptions;
            protected double m_Rating;

            public Pass() {

            }

            public Pass(JSONObject data) {

                this.load(data);
            }

            public void load(JSONObject data) {

                m_Player = Utils.JSON.optString(data, "player", null);
                m_Key = Utils.JSON.optString(data, "key", null);

                m_Completions = data.optInt("completions", 0);
                m_Attempts = data.optInt("attempts", 0);
                m_Touchdowns = data.optInt("touchdowns", 0);
                m_Yards = data.optInt("yards", 0);
                m_Interceptions = data.optInt("interceptions", 0);
                // The rating is a double taken directly from "rating"; nothing here computes it
                // from the other counts, and it is 0.0 when absent.
                m_Rating = data.optDouble("rating", 0);
            }

            public String getPlayer() {

                return Utils.Str.addSpacesAfterDots(m_Player);
            }

            public String getKey() {

                return m_Key;
            }

            public int getCompletions() {

                return m_Completions;
            }

            public int getAttempts() {

                return m_Attempts;
            }

            public int getTouchdowns() {

                return m_Touchdowns;
            }

            public int getYards() {

                return m_Yards;
            }

            public int getInterceptions() {

                return m_Interceptions;
            }

            public double getRating() {

                return m_Rating;
            }
        }

        /* TeamStats */

        public TeamStats() {

        }

        /**
         * With null data nothing is loaded, so every counter is 0 and every list getter returns
         * null.
         */
        public TeamStats(JSONObject data) {

            this.load(data);
        }

        /**
         * Reads one team object. Flat keys come first, then each nested group in turn through one
         * reused local, then the ten player lists. Null input leaves the instance untouched.
         */
        public void load(JSONObject data) {

            if (data != null) {

                // This first lookup is repeated below, so the assignment here has no effect on the
                // result.
                JSONObject score = data.optJSONObject("score");

                // Always set to true here; GameStats.load calls setHomeTeam after construction to
                // give the visiting team false, so that call must stay after the constructor.
                m_HomeTeam = true;

                m_TotalPlays = data.optInt("plays", 0);
                m_FirstDowns = data.optInt("first_downs", 0);
                m_Turnovers = data.optInt("turnovers", 0);

                // The local named score is reused for each nested group ("score", "yards",
                // "third_downs", "fourth_downs", "penalty", "stats"), so each block reads from
                // whichever object it was last assigned.
                score = data.optJSONObject("score");

                // When "score" is absent, all six point fields become 0. For
                // {"score":{"total":21,"q1":7}}, the total is 21, Q1 is 7 and the other periods
                // are 0.
                m_Score = (score != null) ? score.optInt("total", 0) : 0;
                m_Q1Score = (score != null) ? score.optInt("q1", 0) : 0;
                m_Q2Score = (score != null) ? score.optInt("q2", 0) : 0;
                m_Q3Score = (score != null) ? score.optInt("q3", 0) : 0;
                m_Q4Score = (score != null) ? score.optInt("q4", 0) : 0;
                m_OTScore = (score != null) ? score.optInt("ot", 0) : 0;

                // Yardage totals come from "yards"; the passing and rushing parts are stored as
                // sent and are not summed to check the total.
                score = data.optJSONObject("yards");

                m_TotalYards = (score != null) ? score.optInt("total", 0) : 0;
                m_PassingYards = (score != null) ? score.optInt("passing", 0) : 0;
                m_RushingYards = (score != null) ? score.optInt("rushing", 0) : 0;

                // The third-down pair is read together, so a missing group gives 0 conversions on
                // 0 attempts, and any rate a caller computes from it must handle the zero divisor.
                score = data.optJSONObject("third_downs");

                m_ThirdDownConversions = (score != null) ? score.optInt("conversions", 0) : 0;
                m_ThirdDownAttempts = (score != null) ? score.optInt("attempts", 0) : 0;

                // The fourth-down group follows the same pattern as third downs, with both values
                // 0 when absent.
                score = data.optJSONObject("fourth_downs");

                m_FourthDownConversions = (score != null) ? score.optInt("conversions", 0) : 0;
                m_FourthDownAttempts = (score != null) ? score.optInt("attempts", 0) : 0;

                // The penalty group supplies the number of penalties and their total yards.
                score = data.optJSONObject("penalty");

                m_PenaltyCount = (score != null) ? score.optInt("count", 0) : 0;
                m_PenaltyYardTotal = (score != null) ? score.optInt("yards", 0) : 0;

                m_TimeOfPossession = Utils.JSON.optString(data, "time_of_possession", null);

                // If "stats" is missing, every list below is built from null and ends up empty,
                // unlike the null lists left by an unloaded TeamStats.
                score = data.optJSONObject("stats");

                // Each list is a new instance on every load, so references a caller got from
                // earlier getters keep the old rows.
                m_Passes = new Passes((score != null) ? score.optJSONArray("passing") : null);
                m_Rushes = new Rushes((score != null) ? score.optJSONArray("rushing") : null);
                m_Receptions = new Receptions((score != null) ? score.optJSONArray("receiving") : null);
                // The three return categories come from separate arrays and go into three distinct
                // Returns instances.
                m_PuntReturns = new Returns((score != null) ? score.optJSONArray("punt_returns") : null);
                m_KickoffReturns = new Returns((score != null) ? score.optJSONArray("kickoff_returns") : null);
                m_MiscReturns = new Returns((score != null) ? score.optJSONArray("misc_returns") : null);
                m_Kicks = new Kicks((score != null) ? score.optJSONArray("kicking") : null);
                m_Punts = new Punts((score != null) ? score.optJSONArray("punting") : null);
                m_Defences = new Defences((score != null) ? score.optJSONArray("defensive") : null);
                m_Kickoffs = new Kickoffs((score != null) ? score.optJSONArray("kickoffs") : null);
            }
        }

        public boolean getHomeTeam() {

            return m_HomeTeam;
        }

        /**
         * The only way to change m_HomeTeam after load; GameStats uses it to mark the visiting
         * team.
         */
        public void setHomeTeam(boolean value) {

            m_HomeTeam = value;
        }

        public int getScore() {

            return m_Score;
        }

        public int getQ1Score() {

            return m_Q1Score;
        }

        public int getQ2Score() {

            return m_Q2Score;
        }

        public int getQ3Score() {

            return m_Q3Score;
        }

        public int getQ4Score() {

            return m_Q4Score;
        }

        public int getOTScore() {

            return m_OTScore;
        }

        public int getTotalPlays() {

            return m_TotalPlays;
        }

        public int getTotalYards() {

            return m_TotalYards;
        }

        public int getPassingYards() {

            return m_PassingYards;
        }

        public int getRushingYards() {

            return m_RushingYards;
        }

        public int getFirstDowns() {

            return m_FirstDowns;
        }

        public int getPenaltyCount() {

            return m_PenaltyCount;
        }

        public int getPenaltyYardTotal() {

            return m_PenaltyYardTotal;
        }

        public int getTurnovers() {

            return m_Turnovers;
        }

        public String getTimeOfPossession() {

            return m_TimeOfPossession;
        }

        public int getThirdDownConversions() {

            return m_ThirdDownConversions;
        }

        public int getThirdDownAttempts() {

            return m_ThirdDownAttempts;
        }

        public int getFourthDownConversions() {

            return m_FourthDownConversions;
        }

        public int getFourthDownAttempts() {

            return m_FourthDownAttempts;
        }

        /**
         * Returns the live list rather than a copy, so changes a caller makes to it are seen by
         * every other holder of this TeamStats.
         */
        public Passes getPasses() {

            return m_Passes;
        }

        public Rushes getRushes() {

            return m_Rushes;
        }

        public Receptions getReceptions() {

            return m_Receptions;
        }

        public Returns getPuntReturns() {

            return m_PuntReturns;
        }

        public Returns getKickoffReturns() {

            return m_KickoffReturns;
        }

        public Returns getMiscReturns() {

            return m_MiscReturns;
        }

        public Kicks getKicks() {

            return m_Kicks;
        }

        public Punts getPunts() {

            return m_Punts;
        }

        public Defences getDefences() {

            return m_Defences;
        }

        public Kickoffs getKickoffs() {

            return m_Kickoffs;
        }
    }

    /**
     * Scoring entries from the last load; never null after load, even if the payload had no
     * "scores" array.
     */
    protected Scores m_Scores;

    /**
     * Both team blocks are always created by load, but their player lists are null when the
     * matching team object was missing.
     */
    protected TeamStats m_HomeTeamStats;
    protected TeamStats m_VisitingTeamStats;

    /**
     * The same key builds the request URL in getUrl and is used by load to unwrap the response, so
     * changing it affects both.
     */
    public static String getName() {

        return "statistics";
    }

    /**
     * Hands "statistics" to Game.makeUrl; any formatting of the address is done there.
     */
    public static String getUrl() {

        return Game.makeUrl(getName());
    }

    public GameStats() {

    }

    /**
     * Delegates to load, so a null argument still creates both team blocks and an empty score
     * list.
     */
    public GameStats(JSONObject data) {

        this.load(data);
    }

    public Scores getScores() {

        return m_Scores;
    }

    public TeamStats getHomeTeamStats() {

        return m_HomeTeamStats;
    }

    public TeamStats getVisitingTeamStats() {

        return m_VisitingTeamStats;
    }

    /**
     * Expects the outer response that contains a "statistics" object, not that inner object
     * itself. Passing the inner object finds no "statistics" key and leaves both teams with no
     * loaded data.
     */
    public void load(JSONObject data) {

        if (data != null) {

            // data is replaced by the nested object, and it becomes null when the key is missing
            // or not an object; the null checks below then give empty results instead of failing.
            data = data.optJSONObject(getName());
        }

        // The team is built first and marked afterwards, because TeamStats.load sets the home flag
        // to true itself.
        m_HomeTeamStats = new TeamStats((data != null) ? data.optJSONObject("home") : null);
        m_HomeTeamStats.setHomeTeam(true);

        // setHomeTeam(false) must follow construction; if it came first, the constructor's load
        // would reset the flag to true.
        m_VisitingTeamStats = new TeamStats((data != null) ? data.optJSONObject("visiting") : null);
        m_VisitingTeamStats.setHomeTeam(false);

        // A missing "scores" array yields an empty list, so callers can iterate without a null
        // check.
        m_Scores = new Scores((data != null) ? data.optJSONArray("scores") : null);
    }
}
