package elbelor.util;

import javafx.stage.Stage;

/**
 * A stage position as text: "x,y,width,height".
 */
public class ScreenPositionUtil {

    /**
     * @return the position of a showing stage, "" otherwise
     */
    public static String getStagePosition(Stage stage) {
        if (stage == null || !stage.isShowing())
            return "";
        return Math.round(stage.getX()) + "," + Math.round(stage.getY()) + ","
                + Math.round(stage.getWidth()) + "," + Math.round(stage.getHeight());
    }

    /**
     * Applies a position made by getStagePosition; a blank or malformed one is ignored.
     */
    public static void setStagePosition(String str, Stage stage) {
        if (str == null || str.isBlank())
            return;
        String[] values = str.split(",");
        if (values.length != 4)
            return;
        double[] v = new double[4];
        try {
            for (int i = 0; i < 4; i++)
                v[i] = Double.parseDouble(values[i].trim());
        } catch (NumberFormatException e) {
            return;
        }
        stage.setX(v[0]);
        stage.setY(v[1]);
        stage.setWidth(v[2]);
        stage.setHeight(v[3]);
    }
}
