# Sourced by the run scripts from the project root: builds the project when a source is newer than
# the last build, then sets MODULE_PATH (the JavaFX jars) and CLASS_PATH (the classes and the other jars).
if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs pom.xml -newer target/classpath.txt -print -quit)" ]; then
    mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
deps=$(tr ':' '\n' < target/classpath.txt)
MODULE_PATH=$(grep /org/openjfx/ <<< "$deps" | paste -sd:)
CLASS_PATH=$PWD/target/classes:$PWD/target/test-classes:$(grep -v /org/openjfx/ <<< "$deps" | paste -sd:)
JAVA_OPTS=(--module-path "$MODULE_PATH" --add-modules javafx.controls,javafx.fxml -cp "$CLASS_PATH"
    -Djna.library.path="$PWD/target/user32")
