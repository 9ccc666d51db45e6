/*
 * Holds the fixed catalogue of store categories that the new-app check compares a store genre
 * against. Each Category pairs a display name with a key and a flag that tells games from other
 * apps. The list order matters: the checking job walks the list from the start and stops at the
 * first match, and all 32 app entries come before the 17 game entries.
 */
package com.elmero.pornblocker.activities.apps;

import java.util.ArrayList;
import java.util.List;

public class Categories {

    /**
     * One category entry. The key is the value that gets compared, both to the store genre text
     * and to the user's blocked categories, while the name is only carried for getName.
     */
    public static class Category{
        String name;
        String key;
        /**
         * Games and other apps fall under separate blanket blocking switches, and this flag
         * selects between them.
         */
        boolean isGame = false;

        public Category(String name, String key, boolean isGame){
            this.name = name;
            this.key = key;
            this.isGame = isGame;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public boolean isGame() {
            return isGame;
        }
    }

    /**
     * Built with double-brace initialisation, so it is an anonymous ArrayList subclass that is
     * filled once when the class loads and stays mutable and shared by every caller. Keys are
     * stored upper case with underscores and compared case-insensitively by the job. For example,
     * the store text "Food & Drink" becomes "food_and_drink" and equals "FOOD_AND_DRINK" once
     * lowered.
     */
    public static List<Category> Categories = new ArrayList<Category>(){{
        add(new Category("Browsers", "CustomCheck", false));
        add(new Category("Art & Design", "ART_AND_DESIGN", false));
        add(new Category("Auto & Vehicles", "AUTO_AND_VEHICLES", false));
        add(new Category("Beauty", "BEAUTY", false));
        add(new Category("Books & Reference", "BOOKS_AND_REFERENCE", false));
        add(new Category("Business", "BUSINESS", false));
        add(new Category("Comics", "COMICS", false));
        add(new Category("Communications", "COMMUNICATION", false));
        add(new Category("Dating", "DATING", false));
        add(new Category("Entertainment", "ENTERTAINMENT", false));
        add(new Category("Events", "EVENTS", false));
        add(new Category("Finance", "FINANCE", false));
        add(new Category("Food & Drink", "FOOD_AND_DRINK", false));
        add(new Category("Health & Fitness", "HEALTH_AND_FITNESS", false));
        add(new Category("House & Home", "HOUSE_AND_HOME", false));
        add(new Category("Libraries & Demo", "LIBRARIES_AND_DEMO", false));
        add(new Category("Lifestyle", "LIFESTYLE", false));
        add(new Category("Maps & Navigation", "MAPS_AND_NAVIGATION", false));
        add(new Category("Medical", "MEDICAL", false));
        add(new Category("Music & Audio", "MUSIC_AND_AUDIO", false));
        add(new Category("News & Magazines", "NEWS_AND_MAGAZINES", false));
        add(new Category("Parenting", "PARENTING", false));
        add(new Category("Personalization", "PERSONALIZATION", false));
        add(new Category("Photography", "PHOTOGRAPHY", false));
        add(new Category("Productivity", "PRODUCTIVITY", false));
        add(new Category("Shopping", "SHOPPING", false));
        add(new Category("Social", "SOCIAL", false));
        add(new Category("Sports", "SPORTS", false));
        add(new Category("Tools", "TOOLS", false));
        add(new Category("Travel & Local", "TRAVEL_AND_LOCAL", false));
        add(new Category("Video Players & Editors", "VIDEO_PLAYERS", false));
        add(new Category("Weather", "WEATHER", false));

        add(new Category("Action", "ACTION", true));
        add(new Category("Adventure", "ADVENTURE", true));
        add(new Category("Arcade", "ARCADE", true));
        add(new Category("Board", "BOARD", true));
        add(new Category("Card", "CARD", true));
        add(new Category("Casino", "CASINO", true));
        add(new Category("Casual", "CASUAL", true));
        add(new Category("Educational", "EDUCATIONAL", true));
        add(new Category("Music", "MUSIC", true));
        add(new Category("Puzzle", "PUZZLE", true));
        add(new Category("Racing", "RACING", true));
        add(new Category("Role Playing", "ROLE_PLAYING", true));
        add(new Category("Simulation", "SIMULATION", true));
        // The key SPORTS also belongs to the app category above, so code that compares only keys
        // cannot tell these two entries apart.
        add(new Category("Sports", "SPORTS", true));
        add(new Category("Strategy", "STRATEGY", true));
        add(new Category("Trivia", "TRIVIA", true));
        add(new Category("Word", "WORD", true));
    }};
}
