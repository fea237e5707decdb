/* Stand-in for the sound library libfmod.so, which this repository does not hold: the game loads it and calls nothing in it from Java. */
int fmod_stand_in;
