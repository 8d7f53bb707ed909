package org.gallarel.android.sdk;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_verification_aeroplane = 0x7f07006c;

    public static int ic_verification_anchor = 0x7f07006d;

    public static int ic_verification_apple = 0x7f07006e;

    public static int ic_verification_ball = 0x7f07006f;

    public static int ic_verification_banana = 0x7f070070;

    public static int ic_verification_bell = 0x7f070071;

    public static int ic_verification_bicycle = 0x7f070072;

    public static int ic_verification_book = 0x7f070073;

    public static int ic_verification_butterfly = 0x7f070074;

    public static int ic_verification_cactus = 0x7f070075;

    public static int ic_verification_cake = 0x7f070076;

    public static int ic_verification_cat = 0x7f070077;

    public static int ic_verification_clock = 0x7f070078;

    public static int ic_verification_cloud = 0x7f070079;

    public static int ic_verification_corn = 0x7f07007a;

    public static int ic_verification_dog = 0x7f07007b;

    public static int ic_verification_elephant = 0x7f07007c;

    public static int ic_verification_fire = 0x7f07007d;

    public static int ic_verification_fish = 0x7f07007e;

    public static int ic_verification_flag = 0x7f07007f;

    public static int ic_verification_flower = 0x7f070080;

    public static int ic_verification_folder = 0x7f070081;

    public static int ic_verification_gift = 0x7f070082;

    public static int ic_verification_glasses = 0x7f070083;

    public static int ic_verification_globe = 0x7f070084;

    public static int ic_verification_guitar = 0x7f070085;

    public static int ic_verification_hammer = 0x7f070086;

    public static int ic_verification_hat = 0x7f070087;

    public static int ic_verification_headphones = 0x7f070088;

    public static int ic_verification_heart = 0x7f070089;

    public static int ic_verification_horse = 0x7f07008a;

    public static int ic_verification_hourglass = 0x7f07008b;

    public static int ic_verification_key = 0x7f07008c;

    public static int ic_verification_light_bulb = 0x7f07008d;

    public static int ic_verification_lion = 0x7f07008e;

    public static int ic_verification_lock = 0x7f07008f;

    public static int ic_verification_moon = 0x7f070090;

    public static int ic_verification_mushroom = 0x7f070091;

    public static int ic_verification_octopus = 0x7f070092;

    public static int ic_verification_panda = 0x7f070093;

    public static int ic_verification_paperclip = 0x7f070094;

    public static int ic_verification_pencil = 0x7f070095;

    public static int ic_verification_penguin = 0x7f070096;

    public static int ic_verification_phone = 0x7f070097;

    public static int ic_verification_pig = 0x7f070098;

    public static int ic_verification_pin = 0x7f070099;

    public static int ic_verification_pizza = 0x7f07009a;

    public static int ic_verification_rabbit = 0x7f07009b;

    public static int ic_verification_robot = 0x7f07009c;

    public static int ic_verification_rocket = 0x7f07009d;

    public static int ic_verification_rooster = 0x7f07009e;

    public static int ic_verification_santa = 0x7f07009f;

    public static int ic_verification_scissors = 0x7f0700a0;

    public static int ic_verification_smiley = 0x7f0700a1;

    public static int ic_verification_spanner = 0x7f0700a2;

    public static int ic_verification_strawberry = 0x7f0700a3;

    public static int ic_verification_thumbs_up = 0x7f0700a4;

    public static int ic_verification_train = 0x7f0700a5;

    public static int ic_verification_tree = 0x7f0700a6;

    public static int ic_verification_trophy = 0x7f0700a7;

    public static int ic_verification_trumpet = 0x7f0700a8;

    public static int ic_verification_turtle = 0x7f0700a9;

    public static int ic_verification_umbrella = 0x7f0700aa;

    public static int ic_verification_unicorn = 0x7f0700ab;

    private drawable() {}
  }

  public static final class string {
    public static int verification_emoji_aeroplane = 0x7f0d007b;

    public static int verification_emoji_anchor = 0x7f0d007c;

    public static int verification_emoji_apple = 0x7f0d007d;

    public static int verification_emoji_ball = 0x7f0d007e;

    public static int verification_emoji_banana = 0x7f0d007f;

    public static int verification_emoji_bell = 0x7f0d0080;

    public static int verification_emoji_bicycle = 0x7f0d0081;

    public static int verification_emoji_book = 0x7f0d0082;

    public static int verification_emoji_butterfly = 0x7f0d0083;

    public static int verification_emoji_cactus = 0x7f0d0084;

    public static int verification_emoji_cake = 0x7f0d0085;

    public static int verification_emoji_cat = 0x7f0d0086;

    public static int verification_emoji_clock = 0x7f0d0087;

    public static int verification_emoji_cloud = 0x7f0d0088;

    public static int verification_emoji_corn = 0x7f0d0089;

    public static int verification_emoji_dog = 0x7f0d008a;

    public static int verification_emoji_elephant = 0x7f0d008b;

    public static int verification_emoji_fire = 0x7f0d008c;

    public static int verification_emoji_fish = 0x7f0d008d;

    public static int verification_emoji_flag = 0x7f0d008e;

    public static int verification_emoji_flower = 0x7f0d008f;

    public static int verification_emoji_folder = 0x7f0d0090;

    public static int verification_emoji_gift = 0x7f0d0091;

    public static int verification_emoji_glasses = 0x7f0d0092;

    public static int verification_emoji_globe = 0x7f0d0093;

    public static int verification_emoji_guitar = 0x7f0d0094;

    public static int verification_emoji_hammer = 0x7f0d0095;

    public static int verification_emoji_hat = 0x7f0d0096;

    public static int verification_emoji_headphones = 0x7f0d0097;

    public static int verification_emoji_heart = 0x7f0d0098;

    public static int verification_emoji_horse = 0x7f0d0099;

    public static int verification_emoji_hourglass = 0x7f0d009a;

    public static int verification_emoji_key = 0x7f0d009b;

    public static int verification_emoji_light_bulb = 0x7f0d009c;

    public static int verification_emoji_lion = 0x7f0d009d;

    public static int verification_emoji_lock = 0x7f0d009e;

    public static int verification_emoji_moon = 0x7f0d009f;

    public static int verification_emoji_mushroom = 0x7f0d00a0;

    public static int verification_emoji_octopus = 0x7f0d00a1;

    public static int verification_emoji_panda = 0x7f0d00a2;

    public static int verification_emoji_paperclip = 0x7f0d00a3;

    public static int verification_emoji_pencil = 0x7f0d00a4;

    public static int verification_emoji_penguin = 0x7f0d00a5;

    public static int verification_emoji_pig = 0x7f0d00a6;

    public static int verification_emoji_pin = 0x7f0d00a7;

    public static int verification_emoji_pizza = 0x7f0d00a8;

    public static int verification_emoji_rabbit = 0x7f0d00a9;

    public static int verification_emoji_robot = 0x7f0d00aa;

    public static int verification_emoji_rocket = 0x7f0d00ab;

    public static int verification_emoji_rooster = 0x7f0d00ac;

    public static int verification_emoji_santa = 0x7f0d00ad;

    public static int verification_emoji_scissors = 0x7f0d00ae;

    public static int verification_emoji_smiley = 0x7f0d00af;

    public static int verification_emoji_spanner = 0x7f0d00b0;

    public static int verification_emoji_strawberry = 0x7f0d00b1;

    public static int verification_emoji_telephone = 0x7f0d00b2;

    public static int verification_emoji_thumbs_up = 0x7f0d00b3;

    public static int verification_emoji_train = 0x7f0d00b4;

    public static int verification_emoji_tree = 0x7f0d00b5;

    public static int verification_emoji_trophy = 0x7f0d00b6;

    public static int verification_emoji_trumpet = 0x7f0d00b7;

    public static int verification_emoji_turtle = 0x7f0d00b8;

    public static int verification_emoji_umbrella = 0x7f0d00b9;

    public static int verification_emoji_unicorn = 0x7f0d00ba;

    private string() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f100001;

    public static int sdk_provider_paths = 0x7f100002;

    private xml() {}
  }
}
