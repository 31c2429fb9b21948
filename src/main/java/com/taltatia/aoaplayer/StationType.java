package com.taltatia.aoaplayer;

/** The kind of station a web stream comes from; some kinds change the download cache rules. */
enum StationType {
    ABACast, BeatPort, FIFM, FM, IndianRadios, KoolDogMusic, Kuwo, MixCloud, Nova, PromoDJ,
    SkunkRadio, SoundCloud, TamilRadios, Youtube
}
