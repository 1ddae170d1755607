-- Base du championnat : à charger en root, par exemple « mariadb < championship.sql »
CREATE DATABASE IF NOT EXISTS championship;
CREATE USER IF NOT EXISTS 'championship'@'localhost' IDENTIFIED BY 'championship';
GRANT ALL PRIVILEGES ON championship.* TO 'championship'@'localhost';
USE championship;

-- Joueurs : leur script est rangé dans playersIA/ sous <scriptname><extension du langage>
CREATE TABLE IF NOT EXISTS players (
    id INT AUTO_INCREMENT PRIMARY KEY,
    initials VARCHAR(16) NOT NULL,
    scriptname VARCHAR(64) NOT NULL UNIQUE,
    language ENUM('C', 'Java', 'Python3') NOT NULL,
    ligue ENUM('BOIS1', 'BOIS2', 'BOIS3', 'BRONZE') NOT NULL DEFAULT 'BOIS1',
    player_rank INT NOT NULL DEFAULT 0,
    nb_iterations INT NOT NULL DEFAULT 0
);

-- Soumissions en attente : le fichier est html/tmp/<scriptname>-<id><extension du langage>
CREATE TABLE IF NOT EXISTS submits (
    id INT AUTO_INCREMENT PRIMARY KEY,
    player_id INT NOT NULL,
    language ENUM('C', 'Java', 'Python3') NOT NULL,
    FOREIGN KEY (player_id) REFERENCES players(id) ON DELETE CASCADE
);

-- Combats : le replay est html/battle/battles/battle-<id sur 8 chiffres>.json.gz
CREATE TABLE IF NOT EXISTS battles (
    id INT PRIMARY KEY,
    played_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- Combattants dans l'ordre du jeu ; une IA de ligue a un player_id négatif
CREATE TABLE IF NOT EXISTS fighters (
    battle_id INT NOT NULL,
    place INT NOT NULL,
    player_id INT NOT NULL,
    score INT NOT NULL,
    ranking_score INT NULL,
    player_rank INT NOT NULL,
    PRIMARY KEY (battle_id, place),
    FOREIGN KEY (battle_id) REFERENCES battles(id) ON DELETE CASCADE
);

-- Ce qu'un passage du championnat a changé pour un joueur
CREATE TABLE IF NOT EXISTS syntheses (
    id INT AUTO_INCREMENT PRIMARY KEY,
    player_id INT NOT NULL,
    old_ligue ENUM('BOIS1', 'BOIS2', 'BOIS3', 'BRONZE') NOT NULL,
    new_ligue ENUM('BOIS1', 'BOIS2', 'BOIS3', 'BRONZE') NOT NULL,
    old_rank INT NOT NULL,
    new_rank INT NOT NULL,
    delta_ranking_score INT NOT NULL,
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    FOREIGN KEY (player_id) REFERENCES players(id) ON DELETE CASCADE
);
