import java.io.DataInputStream;

/**
 * The quest table: a name and a description for each quest id.
 */
public final class ItemTable {
    public static ItemTable[] entries;

    public final String name;
    public final String description;

    private ItemTable(String questName, String questDescription) {
        name = questName;
        description = questDescription;
    }

    /**
     * Also sizes GameUi's task text arrays, which hold one line per quest.
     */
    public static void loadQuests() {
        try {
            DataInputStream dis = GameWorld.openResource("quest");
            // The quest_name field holds both columns: [quest][0][0] is the name and [quest][1][0]
            // the description.
            String[][][] names = (String[][][]) DataTableLoader.load(dis).get("quest_name").getData();
            dis.close();
            entries = new ItemTable[names.length];
            for (int i = 0; i < names.length; i++) {
                entries[i] = new ItemTable(names[i][0][0], names[i][1][0]);
            }
            // Sized to the quest count, so every quest id must be below it.
            GameUi.taskNames = new String[names.length];
            GameUi.taskDescs = new String[names.length];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
