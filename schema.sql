CREATE TABLE IF NOT EXISTS user_song_rates (
    user_id VARCHAR(255),
    song_id VARCHAR(255),
    pace INT,
    rating DOUBLE
);
