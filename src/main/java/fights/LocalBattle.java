/*
 * Runs one local game from the command-line arguments. start first checks that the working folder
 * holds the html, jars and ligueIA layout, lists the AIs found in the three bois folders, then
 * reads the arguments in order: they set the static timeouts on Player and the flags on Log, and
 * collect (name, Script) pairs. Those pairs go to the inherited referee's play, and the referee
 * then writes the game to html/results.json. A missing folder or file, or a bad argument, prints a
 * message and returns before any game is played.
 */
package fights;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import mainclasses.AbstractReferee;
import mainclasses.Language;
import mainclasses.Player;
import mainclasses.Script;

import utils.Couple;
import utils.Log;

/**
 * Combat solo. L'utilisateur décide lui même des joueurs à lancer
 */
public class LocalBattle extends Battle{

    /**
     * The cap on players and the referee are stored by Battle; start checks the number of selected
     * AIs against the cap.
     */
    public LocalBattle(int nbPlayersPerGame, AbstractReferee referee) {
        super(nbPlayersPerGame, referee);
    }

    /**
     * Prints the usage text to standard output. The program name and author come from the referee,
     * and the cap shown in the text about repeating -b options is nbPlayersPerGame.
     */
    private void help(){
        System.out.println(String.format("%s.jar, par %s", referee.getName(), referee.getAuthor()));
        System.out.println();
        System.out.println("Doit être lancé dans un dossier contenant:");
        System.out.println("- un dossier \"jars\", contenant les jars \"godincame.jar\", \"commons-collections4-4.4.jar\" et \"json.jar\"");
        System.out.println("- un dossier \"html\"");
        System.out.print("- un dossier \"ligueIA\", contenant 3 dossiers: bois1, bois2, bois3, contenant chacun une ou" +
                "plusieurs ias.");
        System.out.println();
        System.out.println(String.format("Fonctionnement : " +
                "java -jar %s.jar [-h] [-l] [-tm1 TM1] [-tm TM] [-b1] [-b2] [-b3] (C|Java|Python3):IA...", referee.getName()));
        System.out.println("-h : affiche ce message ; affiché également si une des dépendances est manquante (voir ci dessus)," +
                " ou si plus de 4 options et IA sont parmis les arguments");
        System.out.println("-lo : mode log output. Tous les messages de sortie standard envoyés par les joueurs seront affichés en console.");
        System.out.println("-li : mode log input. Tous les messages d'entrée standard reçus par les joueurs seront affichés en console.");
        System.out.println("-ld : mode log debug. Tous les messages d'erreur standard envoyés par les joueurs seront affichés en console.");
        System.out.println("-lr : mode log results. Les scores sont affichés en console.");
        System.out.println("-lg : mode log game. Tous les messages relatifs au jeu (notamment les messages d'erreurs en" +
                " cas de commande invalide) ou expliquant pourquoi un joueur a gagné ou perdu la partie seront" +
                " affichés en console.");
        System.out.println("-la : mode log all. Equivalent de -lo -li -lr -ld -lg");
        System.out.println("-tm1 TM1 : définit TM1 (en millisecondes) comme le temps de TIMEOUT du premier tour.");
        System.out.println("-tm TM : définit TM (en millisecondes) comme le temps de TIMEOUT de tous les tours sauf le premier.");
        System.out.println("-b1 : ajoute les ias du dossier bois1 au jeu");
        System.out.println("-b2 : ajoute les ias du dossier bois2 au jeu");
        System.out.println("-b3 : ajoute les ias du dossier bois3 au jeu");
        System.out.println("(C|Java|Python3):IA... : chemins vers un ou plusieurs fichiers d'IA, chacun précédé du langage " +
                "dans lequel l'IA est codée." +
                " Si le langage est le langage C, vous devez indiquer un fichier déjà compilé avec \"C:chemin_vers_fichier\"." +
                " Si le langage est le langage Java, vous devez indiquer un dossier contenant toutes les classes Java de votre IA" +
                " déjà compilées avec \"Java:chemin_vers_dossier\"." +
                " Si le langage est le langage Python3, vous devez indiquer un dossier contenant le fichier Python3 de votre IA" +
                " avec \"Python3:chemin_vers_fichier\".");
        System.out.println("On ne peut préciser 0 IA ou plus de 4 IAs (ceci inclue les IAs précodées). ");
        System.out.println(String.format("On peut utiliser plusieurs fois les options -b1 -b2 et -b3 pour inclure" +
                " plusieurs fois les IA correspondantes, tant que le nombre total d'IA ne dépasse pas %d. ", nbPlayersPerGame));
        System.out.println();
        System.out.println("EXEMPLE");
        System.out.println();
        System.out.println(String.format("java -jar %s.jar -b1 Python3:/home/.../monIA.py", referee.getName()));
        System.out.println();
        System.out.println("SORTIE");
        System.out.println("La commande produit un fichier html/results.json contenant le déroulement du jeu.");
        System.out.println("Ce fichier peut être lu à l'aide de la page html/index.php");
        System.out.println("par exemple, sous la plupart des distributions linux, à l'aide de php et firefox :");
        System.out.println("> cd html");
        System.out.println("> php -S localhost:8888");
        System.out.println("> firefox index.php");
    }

    /**
     * Parses args and starts the game. The argument list is scanned several times, and the checks
     * run in a fixed order: help, empty list, folders, files, bois subfolders, then option
     * parsing. So a missing folder is reported even when the options themselves are wrong.
     */
    public void start(String[] args) {
        List<String> argsL = Arrays.asList(args);
        // -h anywhere in the list wins over every other argument, even over missing folders.
        if (argsL.indexOf("-h") != -1){
            help();
            return;
        }

        if (argsL.size() == 0){
            System.out.println("Aucun argument.");
            System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
            return;
        }

        // Paths are relative to the working directory, so the jar has to be launched from the
        // folder that holds these directories.
        String[] foldersToCheck = new String[]{"html", "ligueIA", "jars"};
        for(String folder : foldersToCheck){
            if (!new File(folder).exists()){
                System.out.println(String.format("Dossier %s manquant.", folder));
                System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                return;
            }
        }

        String[] filesToCheck = new String[]{"html/index.php", "html/style.css",
        "jars/godincame.jar", "jars/json.jar"};
        for(String file : filesToCheck){
            if (!new File(file).exists()){
                System.out.println(String.format("Fichier %s manquant.", file));
                System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                return;
            }
        }

        // Checks the three league subfolders ligueIA/bois1 to bois3 that the -b1, -b2 and -b3
        // options read from.
        for(int i=1; i<=3; i++) {
            if (!new File("ligueIA/bois"+i).exists()) {
                System.out.println(String.format("Fichier ligueIA/bois%d manquant.", i));
                System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                return;
            }
        }


        // Each pair holds the display name given to the referee and the Script to run. The order
        // of insertion follows the order of the arguments.
        List<Couple<String, Script>> scripts = new LinkedList<>();
        LinkedList<String> iaB3 = new LinkedList<>();
        LinkedList<String> iaB2 = new LinkedList<>();
        LinkedList<String> iaB1 = new LinkedList<>();

        // Only file names are kept; the full path is rebuilt from the folder name when a -b option
        // is read. Files.list gives no guaranteed order. An IOException stops the remaining
        // listings, so the folders that follow stay empty and their -b options add nothing.
        try {
            Files.list(new File("ligueIA/bois1").toPath()).forEach( path -> {
                iaB1.add(path.getFileName().toString());
            });

            Files.list(new File("ligueIA/bois2").toPath()).forEach( path -> {
                iaB2.add(path.getFileName().toString());
            });

            Files.list(new File("ligueIA/bois3").toPath()).forEach( path -> {
                iaB3.add(path.getFileName().toString());
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        // These flags make the argument after -tm1 or -tm be read as that option's value. If -tm1
        // or -tm is the last argument, the flag stays set and no timeout changes.
        boolean setTimeout1 = false;
        boolean setTimeout = false;
        for(String arg : argsL) {
            try {
                // The pending value is parsed before the switch, so it is never treated as an
                // option. Example: "-tm1 2000 -b1" sets FIRST_TIMEOUT to 2000 and then adds the
                // bois1 AIs, while "-tm1 -b1" stops with "-b1 n'est pas un entier."
                if (setTimeout1) {
                    Player.FIRST_TIMEOUT = Long.parseLong(arg);
                    setTimeout1 = false;
                    continue;
                } else if (setTimeout) {
                    Player.TIMEOUT = Long.parseLong(arg);
                    setTimeout = false;
                    continue;
                }
            } catch (NumberFormatException e){
                System.out.println(arg+" n'est pas un entier.");
                System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                return;
            }
            // Timeouts and log flags are static fields, so the values set here hold for every
            // Player and Log use in the process.
            switch (arg) {
                // Every file of the folder is added as a C program, using its bare file name as
                // the display name. Repeating the option adds the same AIs again, each occurrence
                // counting toward the cap.
                case "-b3":
                    for (String ia : iaB3) {
                        scripts.add(new Couple<>(ia, new Script("ligueIA/bois3/"+ia, Language.C)));
                    }
                    break;

                case "-b2":
                    for (String ia : iaB2) {
                        scripts.add(new Couple<>(ia, new Script("ligueIA/bois2/"+ia, Language.C)));
                    }
                    break;

                case "-b1":
                    for (String ia : iaB1) {
                        scripts.add(new Couple<>(ia, new Script("ligueIA/bois1/"+ia, Language.C)));
                    }
                    break;

                // The -l options only switch flags on; no argument turns them off.
                case "-lo":
                    Log.LOG_OUTPUT = true;
                    break;

                case "-li":
                    Log.LOG_INPUT = true;
                    break;

                case "-ld":
                    Log.LOG_DEBUG = true;
                    break;

                case "-lr":
                    Log.LOG_RESULTS = true;
                    break;

                case "-lg":
                    Log.LOG_GAME = true;
                    break;

                // Same effect as giving -lo, -li, -ld, -lr and -lg together.
                case "-la":
                    Log.LOG_OUTPUT = true;
                    Log.LOG_INPUT = true;
                    Log.LOG_DEBUG = true;
                    Log.LOG_RESULTS = true;
                    Log.LOG_GAME = true;
                    break;

                case "-tm1":
                    setTimeout1 = true;
                    break;

                case "-tm":
                    setTimeout = true;
                    break;

                // Any other argument must be LANGUAGE:path. The split happens at the first colon,
                // so the path itself may contain colons.
                default:
                    int separatorIndex = arg.indexOf(':');
                    if (separatorIndex == -1){
                        System.out.println("Mauvais argument : " + arg);
                        System.out.println("Tout nom de fichier ou dossier décrivant une IA doit être précédé du nom" +
                                "du langage dans lequel l'IA est écrite.");
                        System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                        return;
                    }
                    // Language.valueOf needs the exact name of an enum constant, case included, so
                    // "python3:x" is rejected.
                    String languageDescription = arg.substring(0, separatorIndex);
                    Language language;
                    try{
                        language = Language.valueOf(languageDescription);
                    } catch (IllegalArgumentException e){
                        System.out.println("Mauvais argument : " + arg);
                        System.out.println("Seuls les langages C, Java et Python3 sont acceptés");
                        System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                        return;
                    }
                    String filename = arg.substring(separatorIndex+1);
                    // Only existence is checked: a file or a folder passes.
                    if (!new File(filename).exists()){
                        System.out.println("Fichier " + arg + " introuvable.");
                        System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                        return;
                    }
                    // The display name is the last path element without its last extension.
                    // Example: "Python3:/home/u/monIA.py" gives language Python3, filename
                    // "/home/u/monIA.py" and name "monIA". A Java folder "ias/bot" gives "bot",
                    // and "a.b.py" gives "a.b".
                    Path p = Paths.get(filename);
                    String name = p.getFileName().toString();
                    int dotIndex = name.lastIndexOf('.');
                    if (dotIndex != -1) name = name.substring(0, dotIndex);
                    scripts.add(new Couple<>(name, new Script(filename, language)));
                    break;
            }
        }

        // The count is checked only after every argument is parsed, so bois AIs and explicit AIs
        // count together against nbPlayersPerGame.
        if (scripts.size() > nbPlayersPerGame){
            System.out.println(String.format("Plus de %d IAs ont été selectionnées.", nbPlayersPerGame));
            System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
            return;
        }

        Player.DEBUG_LIMIT = -1;
        // The results are written only after play returns, to the path that help tells users to
        // open with html/index.php.
        referee.play(scripts);
        referee.writeResultsTo("./html/results.json");
    }
}
