/*
 * Runs a periodic championship in which submitted player scripts fight either bundled bot scripts
 * (wood leagues) or each other (bronze league). start schedules iterate, which applies pending
 * submits and then runs ten rounds of battles through the inherited referee. It then updates
 * scores, leagues and ranks, writes battles and syntheses to the Database and deletes old battle
 * files. iterateWoodPlayers and iterateBronzePlayers share the adversaries map built at the start
 * of each pass and a running battle id, so battles stay numbered consecutively after
 * Database.countBattles().
 */
package fights.championship.trueElo;

import fights.Battle;
import fights.championship.Database.DBBattle;
import fights.championship.Database.DBPlayer;
import fights.championship.Database.DBSubmit;
import fights.championship.Database.Database;
import fights.championship.Database.Ligue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import mainclasses.AbstractReferee;
import mainclasses.Language;
import mainclasses.Script;

import utils.Couple;

public class Championship extends Battle
{
	/**
	 * DIRECTORY is the working directory; PARENT is its parent, under which the battle replays and
	 * player scripts live.
	 */
	private static final String DIRECTORY = System.getProperty("user.dir") + "/";
	private static final String PARENT = new File(DIRECTORY).getParent() + "/";
	private static final String BATTLES_DIR = PARENT + "html/battle/battles/";
	private static final String PLAYERS_IA_DIR = PARENT + "playersIA/";
	private static final String LIGUE_IA_DIR = DIRECTORY + "ligueIA/";
	private static final String WOOD1_DIR = LIGUE_IA_DIR + "bois1/";
	private static final String WOOD2_DIR = LIGUE_IA_DIR + "bois2/";
	private static final String WOOD3_DIR = LIGUE_IA_DIR + "bois3/";

	private static final int NUMBER_OF_BATTLES_TO_KEEP = 100;
	private static final int SCORE_MULTIPLIER = 100;
	private static final int BOIS_SCORE_INCR = 1;
	
	private static final int MAX_NB_BATTLES = 10;
	private static final int MAX_NB_WOOD_ITERATIONS = 1;
	private static final int MAX_NB_BRONZE_ITERATIONS = 10;

	/**
	 * Bot script file names for the three wood leagues, read once from bois1, bois2 and bois3.
	 */
	private List<String> iaB1, iaB2, iaB3;
	/**
	 * Re-entry guard: a call to iterate while one is still running returns at once.
	 */
	private boolean iterating = false;
	/**
	 * Maps each player to every other player, so each sandboxed script can be denied read access
	 * to its opponents' script files.
	 */
	private HashMap<DBPlayer, List<DBPlayer>> adversaries = new HashMap<>();

	public Championship(int nbPlayersPerGame, AbstractReferee referee)
	{
		super(nbPlayersPerGame, referee);
		// Chargement des intiales des NPC
		iaB3 = new LinkedList<>();
		iaB2 = new LinkedList<>();
		iaB1 = new LinkedList<>();
		// If listing a directory fails, the stack trace is printed and that league's bot list
		// stays as far as it was filled.
		try {
			// On lit les noms du dossier
			Files.list(new File(WOOD1_DIR).toPath())
				.forEach(path -> iaB1.add(path.getFileName().toString()));

			Files.list(new File(WOOD2_DIR).toPath())
				.forEach(path -> iaB2.add(path.getFileName().toString()));

			Files.list(new File(WOOD3_DIR).toPath())
				.forEach(path -> iaB3.add(path.getFileName().toString()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void iterate()
	{
		if (iterating)
			return;
		
		iterating = true;
		System.out.println("Start iteration");
		boolean updated = true;
		// A pass repeats as long as the previous one left at least one player flagged as updated.
		while (updated)
		{
			// get the last battle id in database
			int lastBattleId = Database.countBattles();
			
			List<DBBattle> newBattles = new LinkedList<>();

			// get all players
			List<DBPlayer> players = Database.getAllPlayers();

			// make adversaries for sandbox blacklists
			adversaries.clear();
			for (DBPlayer player : players)
			{
				List<DBPlayer> adv = new LinkedList<>();
				adversaries.put(player, adv);
				for (DBPlayer player2 : players)
					if (player != player2)
						adv.add(player2);
			}

			// get all submits made for each player
			List<DBSubmit> submits = Database.getAllSubmits(players);

			// update players and submits
			List<DBPlayer> updatedPlayers = new LinkedList<>();
			// Pending submits are applied before any battle, so new scripts or languages take
			// effect in this pass.
			submits.forEach(submit -> {
				submit.applySubmit();
				updatedPlayers.add(submit.getPlayer());
			});
			
			// clear submits
			Database.clearSubmitsAndSynthesis(submits);
			Database.updatePlayers(updatedPlayers);

			// init bronze and bois list
			ArrayList<DBPlayer> woodPlayers = players.stream()
				.filter(dbPlayer -> dbPlayer.getLigue() != Ligue.BRONZE)
				.collect(Collectors.toCollection(ArrayList::new));

			ArrayList<DBPlayer> bronzePlayers = players.stream()
				.filter(dbPlayer -> dbPlayer.getLigue() == Ligue.BRONZE)
				.collect(Collectors.toCollection(ArrayList::new));
			
			// Ten rounds per pass. Battles are stored after each round, and lastBattleId advances
			// by the number of battles just played so the ids stay consecutive.
			for (int i = 0; i < MAX_NB_BATTLES; i++)
			{
				newBattles.clear();
				
				// iterate wood
				List<DBBattle> woodBattles = iterateWoodPlayers(woodPlayers, lastBattleId);
				newBattles.addAll(woodBattles);
				lastBattleId += woodBattles.size();
				
				// iterate bronze
				List<DBBattle> bronzeBattles = iterateBronzePlayers(bronzePlayers, lastBattleId);
				newBattles.addAll(bronzeBattles);
				lastBattleId += bronzeBattles.size();
				
				// add battles into database
				Database.addBattles(newBattles);
			}
			// update ranking score and ligue for all wood players
			updateWoodPlayers(woodPlayers);
			
			// update rank for all bronze players
			updateBronzePlayers(bronzePlayers);

			List<DBPlayer> toUpdate = players.stream().filter(DBPlayer::isUpdated).collect(Collectors.toList());

			// Update players and syntheses in database
			Database.updatePlayers(toUpdate);
			Database.addSyntheses(players.stream()
				.filter(dbPlayer -> dbPlayer.getNbBattles() > 0)
				.map(DBPlayer::getSynthesis)
				.collect(Collectors.toList()));

			// clean battles from database and from html directory
			Set<Integer> removedBattlesIds = Database.cleanBattles(NUMBER_OF_BATTLES_TO_KEEP);
			// Each removed id maps to a zero-padded file name; for example, id 42 becomes
			// battle-00000042.json.gz.
			if (removedBattlesIds != null)
				for (int id : removedBattlesIds)
					new File(BATTLES_DIR + String.format("battle-%08d.json.gz", id)).delete();
				
			updated = toUpdate.size() > 0;
		}
		System.out.println("Stop iteration");
		iterating = false;
	}
	
	/**
	 * Plays one battle per eligible wood player against every bot of its league, with the player
	 * added last. A win is worth SCORE_MULTIPLIER * BOIS_SCORE_INCR = 100 ranking points.
	 */
	private List<DBBattle> iterateWoodPlayers(List<DBPlayer> woodPlayers, int lastBattleId)
	{
		List<DBBattle> newBattles = new LinkedList<>();
		for (DBPlayer fighter : woodPlayers)
		{
			// A player with at least one finished iteration is skipped until its iteration count
			// is reset.
			if (fighter.getNbIterations() >= MAX_NB_WOOD_ITERATIONS)
				continue;
			
			List<Couple<String, Script>> scripts = new LinkedList<>();
			List<Integer> fightersId = new LinkedList<>();
			
			switch(fighter.getLigue())
			{
				case BOIS1:
				{
					// Bots get distinct negative ids across leagues. For example, with 2 bois3
					// bots and 3 bois2 bots, bois3 uses -1 and -2, bois2 uses -3 to -5, and bois1
					// starts at -6.
					int index = -iaB3.size() - iaB2.size() - 1;
					for (String ia : iaB1)
					{
						scripts.add(new Couple<>(ia, new Script(WOOD1_DIR + ia, Language.C)));
						fightersId.add(index--);
					}
				}
					break;
				case BOIS2:
				{
					int index = -iaB3.size() - 1;
					for (String ia : iaB2)
					{
						scripts.add(new Couple<>(ia, new Script(WOOD2_DIR + ia, Language.C)));
						fightersId.add(index--);
					}
				}
					break;
				case BOIS3:
				{
					int index = -1;
					for (String ia : iaB3)
					{
						scripts.add(new Couple<>(ia, new Script(WOOD3_DIR + ia, Language.C)));
						fightersId.add(index--);
					}
				}
					break;
				// Bronze players are already filtered out of woodPlayers, so this case only skips.
				case BRONZE:
					continue;
				default:
					break;
			}
			Script script = new Script(PLAYERS_IA_DIR + fighter.getScriptname() + fighter.getLanguage().getExtension(), fighter.getLanguage());
			// The script runs under firejail with no network and a read-only filesystem. The html,
			// jar and working directories are blacklisted, as is each opponent's script below.
			script.setPrecommand("firejail", "--quiet", "--net=none", "--read-only=/", "--read-only=~", "--read-only=/tmp", "--blacklist=" + PARENT + "html", "--blacklist=" + PARENT + "jar", "--blacklist=" + DIRECTORY);
			for (DBPlayer adv : adversaries.get(fighter))
				script.addPrecommand("--blacklist=" + PLAYERS_IA_DIR + adv.getScriptname() + adv.getLanguage().getExtension());
			
			scripts.add(new Couple<>(fighter.getInitials(), script));
			fightersId.add(fighter.getId());
			
			++lastBattleId;
			referee.play(scripts);
			List<Integer> scores = referee.getScores();
			referee.compressResultsTo(String.format(BATTLES_DIR + "battle-%08d.json.gz", lastBattleId));
			fighter.incrNbBattles();
			
			// The player's score is last because its script was appended last. A tie with the best
			// bot still counts as a win.
			int playerScore = scores.get(scores.size() - 1);
			int rankingScore;
			if (scores.stream().allMatch(score -> score <= playerScore)) // at least equal to other players -> win
			{
				fighter.setRankingScore(fighter.getRankingScore() + SCORE_MULTIPLIER * BOIS_SCORE_INCR);
				rankingScore = SCORE_MULTIPLIER * BOIS_SCORE_INCR;
			}
			else
				rankingScore = 0;
				
			LinkedList<Integer> rankingScores = new LinkedList<>();
			LinkedList<Integer> ranks = new LinkedList<>();
			// Bots get -1 as ranking score and rank; only the player's own entry holds real
			// values, with rank 0.
			for (int i = 0; i < scripts.size() - 1; i++)
			{
				rankingScores.add(-1);
				ranks.add(-1);
			}
			rankingScores.add(rankingScore);
			ranks.add(0);
			
			newBattles.add(new DBBattle(lastBattleId, fightersId, scores, rankingScores, ranks));
		}
		return newBattles;
	}
	
	/**
	 * Called once per pass after all ten rounds. Ranking points reach the promotion threshold of
	 * 1000 only if a player won all ten of its 100-point battles.
	 */
	private void updateWoodPlayers(List<DBPlayer> woodPlayers)
	{
		for (DBPlayer player : woodPlayers)
		{
			double score = player.getRankingScore();
			// Points are reset each pass, so promotion needs all of the wins within a single pass.
			player.setRankingScore(0);
			if (player.getNbIterations() < MAX_NB_WOOD_ITERATIONS)
				player.incrNbIterations();
			if (score >= 10 * SCORE_MULTIPLIER)
			{
				// Promotion moves to the next Ligue constant by ordinal and resets iterations, so
				// the player fights again in the new league.
				player.setLigue(Ligue.values()[player.getLigue().ordinal() + 1]);
				player.resetNbIterations();
			}
		}		
	}
	
	/**
	 * Runs one round of bronze matches and records each fighter's point change for that battle.
	 * Points change only through reward.
	 */
	private List<DBBattle> iterateBronzePlayers(List<DBPlayer> bronzePlayers, int lastBattleId)
	{
		List<DBBattle> newBattles = new LinkedList<>();
		// Nothing is played once every bronze player has reached ten iterations, or when there are
		// too few players to fill one game.
		if (bronzePlayers.stream().allMatch(dbPlayer -> dbPlayer.getNbIterations() >= MAX_NB_BRONZE_ITERATIONS))
			return newBattles;
			
		// Random generator for match making
		SecureRandom random = new SecureRandom();

		if (bronzePlayers.size() < nbPlayersPerGame)
			return newBattles;

		// Match make
		List<List<DBPlayer>> fights = matchMake(bronzePlayers, random);
			
		for (List<DBPlayer> fighters : fights)
		{
			// Get scripts and initials
			List<Couple<String, Script>> scripts = fighters.stream().map(player -> {
				
				Script script = new Script(PLAYERS_IA_DIR + player.getScriptname() + player.getLanguage().getExtension(), player.getLanguage());
				script.setPrecommand("firejail", "--quiet", "--net=none", "--read-only=/", "--read-only=~", "--read-only=/tmp", "--blacklist=" + PARENT + "html", "--blacklist=" + PARENT + "jar", "--blacklist=" + DIRECTORY);
				for (DBPlayer adv : adversaries.get(player))
					script.addPrecommand("--blacklist=" + PLAYERS_IA_DIR + adv.getScriptname() + adv.getLanguage().getExtension());

				return new Couple<>(player.getInitials(), script);
			}).collect(Collectors.toList());
			
			List<Integer> fightersId = fighters.stream().map(DBPlayer::getId).collect(Collectors.toList());
			
			// run battle
			++lastBattleId;
			referee.play(scripts);
			List<Integer> scores = referee.getScores();
			referee.compressResultsTo(String.format(BATTLES_DIR + "battle-%08d.json.gz", lastBattleId));
			
			// set ranking scores
			LinkedList<Integer> rankingScores = new LinkedList<>();

			// The points each fighter had before the battle, used to compute the change this
			// battle caused.
			HashMap<DBPlayer, Integer> deltaScores = new HashMap<>();
			for (DBPlayer fighter : fighters)
				deltaScores.put(fighter, fighter.getRankingScore());
			// Every pair of fighters is compared once. A higher score rewards the first player
			// against the second, and equal scores change nothing.
			for (int i = 0; i < fighters.size(); i++)
			{
				DBPlayer fi = fighters.get(i);
				int si = scores.get(i);
				for (int j = i + 1; j < fighters.size(); j++)
				{
					DBPlayer fj = fighters.get(j);
					int sj = scores.get(j);

					if (si > sj) // P1 win
						reward(fi, fj);
					else if (si < sj) // P2 win
						reward(fj, fi);
				}
			}

			// compute delta scores and count battles
			for (DBPlayer fighter : fighters)
				if (fighter.getNbBattles() != MAX_NB_BATTLES)
				{
					rankingScores.add(fighter.getRankingScore() - deltaScores.get(fighter));
					fighter.incrNbBattles();
				}
				else
					rankingScores.add(null);
			
			List<Integer> ranks = fighters.stream().map(DBPlayer::getRank).collect(Collectors.toList());
			
			// add battle to the new battles
			newBattles.add(new DBBattle(lastBattleId, fightersId, scores, rankingScores, ranks));
		}
		return newBattles;
	}
	
	/**
	 * Converts accumulated points into rank steps of 1000, truncating toward zero. For example,
	 * 2300 points raise the rank by 2, and -1500 points lower it by 1. The rank never goes below
	 * 0.
	 */
	private void updateBronzePlayers(List<DBPlayer> bronzePlayers)
	{
		for (DBPlayer player : bronzePlayers)
		{
			int newRank = player.getRank() + player.getRankingScore() / (10 * SCORE_MULTIPLIER);
			if (player.getNbIterations() < MAX_NB_BRONZE_ITERATIONS)
				player.incrNbIterations();
			player.setRank(Math.max(0, newRank));
		}	
	}	
	
	public void start()
	{
		// The first run happens immediately, then every 5 * 60 * 1000 ms, which is five minutes.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				iterate();
			}
		}, 0, 5 * 60 * 1000);
	}
	
	/**
	 * Builds games only from the players with the fewest battles, so battle counts even out across
	 * rounds.
	 */
	private List<List<DBPlayer>> matchMake(List<DBPlayer> players, Random random)
	{
		// get all players with the minimum number of battles and that minimum
		List<DBPlayer> minBattles = new ArrayList<>();
		int minNbBattles = Integer.MAX_VALUE;
		for (DBPlayer player : players)
		{
			int nbBattles = player.getNbBattles();
			if (nbBattles < minNbBattles)
			{
				minNbBattles = nbBattles;
				minBattles.clear();
				minBattles.add(player);
			}
			else if (nbBattles == minNbBattles)
				minBattles.add(player);
		}

		// Shuffle
		Collections.shuffle(minBattles, random);

		// Split in fights
		// Every game must be as much filled as possible
		int numberOfMatchs = (int) Math.ceil(minBattles.size() / (double) nbPlayersPerGame);

		// Have the good amount of fights (without filling all slots)
		List<List<DBPlayer>> fights = IntStream.range(0, numberOfMatchs)
			.mapToObj(i -> new LinkedList<>(minBattles.subList(nbPlayersPerGame * i, Math.min(nbPlayersPerGame * i + nbPlayersPerGame, minBattles.size()))))
			.collect(Collectors.toList());

		// Edit fights now
		if (minBattles.size() % nbPlayersPerGame != 0)
		{
			// Must edit the last fight to assign players of other fights
			List<DBPlayer> last = fights.get(fights.size() - 1);
			Collections.shuffle(players, random);

			for (int index = 0; last.size() < nbPlayersPerGame && index <= players.size(); index++)
			{
				DBPlayer player = players.get(index);

				if (!last.contains(player))
					last.add(player);
			}
		}
		
		return fights;
	}
	
	// Elo-like system (function to calcul ranking-score)
	private void reward(DBPlayer winner, DBPlayer looser)
	{
		int rankW = winner.getRank();
		int rankL = looser.getRank();
		// Worked values with two players per game, where the multiplier is 300: if the winner's
		// rank is 5 and the loser's is 2, delta is 300 / 4 = 75. If the winner's rank is 2 and the
		// loser's is 5, delta is 300 * 4 = 1200. Equal ranks give 300.
		int multiplier = 3 * SCORE_MULTIPLIER / (nbPlayersPerGame - 1);
		int delta = rankW > rankL ? (multiplier / (rankW - rankL + 1)) : (multiplier * (rankL - rankW + 1));
		
		// A player at MAX_NB_BATTLES keeps its points unchanged, while its opponent is still
		// adjusted.
		if (winner.getNbBattles() != MAX_NB_BATTLES)
			winner.setRankingScore(winner.getRankingScore() + delta);

		if (looser.getNbBattles() != MAX_NB_BATTLES)
			looser.setRankingScore(looser.getRankingScore() - delta);
	}
}
