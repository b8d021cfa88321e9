/*
 * Builds event JSON by plain concatenation: dataJson is inserted verbatim, so it must already be
 * valid JSON, and type is quoted as given, so it must hold nothing that needs escaping.
 */
package com.obriren.gamesdk;

public class GameEventBuilder {

    private final String type;

    private final long time;

    private final String dataJson;

    public GameEventBuilder(String type, long time, String dataJson) {
        this.type = type;
        this.time = time;
        this.dataJson = dataJson;
    }

    @Override
    public String toString() {
        // Example: type "kill", time 5 and dataJson {"a":1} produce
        // {"data":{"a":1},"ts":5,"type":"kill"}.
        return new StringBuilder().append("{")
                .append("\"data\":")
                .append(dataJson)
                .append(",")
                .append("\"ts\":"+time)
                .append(",")
                .append("\"type\":")
                .append("\"")
                .append(type)
                .append("\"")
                .append("}").toString();
    }
}
