import ddf.minim.AudioInput;
import ddf.minim.AudioListener;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.BeatDetect;
import ddf.minim.analysis.FFT;

import java.util.ArrayList;

import processing.core.PApplet;

public class Gysin extends PApplet {


Minim minim;
AudioPlayer player;

FFT fft;
FFT fftLin;
FFT fftLog;
String note;

int n;
int c;
float hertz;
float midi;
int noteNumber;

AudioInput in;
BeatDetect beat;
BeatDetect beatF;

BeatListener bl;
BeatListener bl2;

float volGauche = 0;
float volDroit = 0;
int sampleRate = 44100; // précision des fréquences

/**
 * One slot per whole hertz up to Nyquist: 44100/2 = 22050 entries, indices 0 to 22049.
 */
float[] max = new float[sampleRate/2];
float maximum;
float frequency;

float avg = 255;
float valeur = 0; // valeur utilisée pour la transparence du fond et la brillance des couleurs

float minFreq = 0;
float maxFreq = 15;

ArrayList<Float> maximumF = new ArrayList(); // la fréquence maximale, le tableau arraylist nous permet de voir les valeurs avant et après modification
ArrayList<Float> minimumF = new ArrayList(); // la fréquence minimale

boolean tempo = false;
boolean range = false;
boolean hat = false;
boolean snare = false;

float Y;

float angle = PI/24;
float inc = .5f;

String[] paroles;
int nre = 0;
float delai = 6900;
float start;

boolean premiere = false; // la chanson est à la première partie, pour éviter que les paroles commencent en même temps que la musique
boolean changeTexte = false;

ArrayList<char[]> tableauParoles = new ArrayList<char[]>();



float kickSize, snareSize, hatSize;


public void settings(){
size(1024, 768, OPENGL);
}

public void setup(){
minim = new Minim(this);
in = minim.getLineIn(Minim.STEREO,2048,sampleRate); // la ligne d'entrée contenant le flux du ordinateur 
player = minim.loadFile("gysin.wav", 2048); // charge et joue le son choisi
player.play();

fft = new FFT(in.mix.size(),sampleRate); // analyse de la fréquence en fonction de la taille du tableau mix

fftLog = new FFT( in.bufferSize(), in.sampleRate() );  // spectre de fréquence
// Bands start at 22 Hz, with 3 bands per octave.
fftLog.logAverages( 22, 3 );  // spectre de fréquence en fonction de la tailledu buffer

beat = new BeatDetect();
beatF = new BeatDetect(in.bufferSize(), sampleRate);

beat.setSensitivity(10); 
beatF.setSensitivity(100);


hatSize = 64;
snareSize = 64;
kickSize = 64;

// Each listener feeds its own detector from the input, once per buffer.
bl = new BeatListener(beat, in);
bl2 = new BeatListener(beatF, in);

// Only index 1 holds the running maximum, starting at 0. Index 0 stays as a placeholder so that
// index 1 exists.
maximumF.add(22049f); // ajoute une valeur de départ pour la comparer dans le if, anti piège
maximumF.add(0f); // ajoute une valeur de départ pour la comparer dans le if, anti piège

// Starts at the highest possible index so the first real reading replaces it.
minimumF.add(22049f); // ajoute une valeur maximale pour la comparer dans le if, anti piège





paroles = loadStrings("paroles.txt");  // chargement des paroles

for (int i = 0; i < paroles.length; i++){
  char[] lettres = paroles[i].toCharArray(); // cree un tableau avec chaque lettre
  tableauParoles.add(lettres); // stock chaque lettre détaillée dans une array list
}




background(0);


}



public void draw(){
  
 
  
  lights();
  
  if (!premiere){timerPremiere();} // tant que la première partie n'a pas débuté, vérifier le timer de départ
  if (premiere){timer();} // si la première partie a débuté
  
  if (tempo){
    background(0, valeur);
    } // relie le tempo à l'opacité du fond, ajout d'un effet!
  
 findNote(); // quelle est la note?
 
 
 
 if (beatF.isSnare()){ // si il y a un snare, lancer un spotlight rouge
  spotLight(255, 0, 0, -70, 300, 100, 0, 0, -1, PI/2, 30); snare = true;
 }
 
 if (beatF.isKick()){ // si il y a un kick, lancer un spotlight mauve
   spotLight(255, 200, 255, 900, 500, 500, 0, 0, -1, PI/2, 100); 

 }
 
 if (beatF.isHat()){hat = true;} else {hat = false;} // si il y un hat, définir en tant que vrai
 
 // Detection runs after the isSnare, isKick and isHat queries, so those flags come from the
 // previous detection. The listener bl2 also calls detect on this same beatF from the audio
 // callbacks; each detect holds the detector's lock.
 synchronized(beatF){beatF.detect(in.mix);}
 
 
 

volGauche = in.left.level();


volDroit = in.right.level();



fftLog.forward( in.mix );  

for (int i = 0; i < fftLog.avgSize(); i++){
 avg = fftLog.getAvg(i) * 100;
}

for (int i = 0; i < 24; i++){ // le 24 correspond au prochain avgSize du spectre de fréquence
  if (beatF.isOnset(i)){tempo = true; break;} else {tempo = false;}
} // analyse les premiers octaves des basses fréquences pour le tempo
 
 
if (beatF.isRange(15, 25,1)){range = true; } else {range = false;} // analyse les octaves moyennes du buffer pour la beat
  
  
  
  
textSize(50);
  
float frequenceMin = minimumF.get(0); // 0 car c'est toujours lui le plus petit




if (frequency < frequenceMin){
  minimumF.remove(0);
  minimumF.add(frequency);
  minFreq = frequency;
} // si la fréquence actuelle est plus petite que la minimum précédente, remplace la minimum.

float frequenceMax = maximumF.get(1); // 1 car c'est toujours lui le plus grand






if (frequency > frequenceMax){
  // The 22049 reading mostly comes from equal amplitudes, so it never becomes the maximum.
  if (frequency != 22049f){ // condition parce que le tableau donne parfois la fréquence la plus haute de 22049
  maximumF.remove(1);
  maximumF.add(frequency);
  maxFreq = frequency; // la nouvelle fréquence maximale est la fréquencde de la note actuelle
  
  }
}



// 750 Hz gives 127.5. Frequencies above 1500 Hz go past 255.
valeur = map(frequency, 0, 1500, 0, 255); // mappage de la fréquence aux valeurs RGB



fill(100,valeur, 255);
noStroke();

// Eye distance (768/2)/tan(30°) ≈ 665 places the view plane at z = 0.
camera(width/2, height/2, (height/2.0f) / tan(PI*30.0f / 180.0f), width/2, height/2.0f, 0, 0, 1, 0); // donne la perspective

pushMatrix();

if (hat){translate(sin(frequency)*1000f, atan(frequency)*400f, -200f+volDroit *100);} else {translate(sin(frequency)*1000f, cos(frequency)*400f, -200f+volDroit *100);} // change la direction des triangles
if (hat){rotateX(angle + inc);} else {rotateZ(angle - inc);}
if (range){rotateY(angle + inc);}




if (premiere){
  
// An empty lyrics file makes this index fail.
String parole = paroles[nre]; // l'index du tableau correspond au changement de phrases
            
            

translate(0,0,-180+ volDroit *100);
rotateZ(random(-PI/288,PI/288));
float debutX = 100; // position d'où commence la phrase en X
float decalageX = 0; // variable pour la distance entre les lettres
            
fill(152, 216, 247, valeur); // couleur de la phrase

           float largeur = 0;


char[] lettres = tableauParoles.get(nre); // garde les textes stockés en char dans le tableau de char arraylist

for (int i = 0; i < lettres.length; i++){
 char lettre = lettres[i];
 String caractere = lettre + ""; // transforme les chars en string
largeur += textWidth(caractere); // calcul la largeur du texte


// Levels of 0.1 on each side give a size of 24 + 20 = 44.
textSize(24+(volGauche+volDroit)*100); // change la fontsize en fonction du volume gauche et droit



// A frequency of 1000 Hz places the letter at y = 340.
text(caractere, debutX + decalageX, 740 - frequency/2.5f); // position de la phrase


decalageX += random(300);
}
  

  
}




  fill(100, valeur, 255);
  box(volDroit*500, volGauche*200, valeur);

  
  stroke(255, valeur, 0,frequency/4);
  strokeWeight(volGauche);
  noFill();
   triangle(valeur, Y/2,volDroit* 10, -volGauche *10, -valeur, -Y/2);
  
  
  
 popMatrix();
 
 

 float taille = random(5,40);
Y = renvoieCourbe(valeur, taille);
inc++;
 
 // Once playback ends, the audio is closed and the sketch exits.
 if (player.isPlaying() == false){stop();exit();};
  
}



  
  class BeatListener implements AudioListener{ // Classe qui contient l'info du sonogram pour la son du fichier
    private BeatDetect beat;
    AudioInput in;
    
    BeatListener(BeatDetect beat, AudioInput in){ // l'audioinput du ordinateur qui communique avec le sonogram
      this.in = in; this.in.addListener(this); this.beat = beat;
    }
    
    public void samples(float[] buffer){
      synchronized(beat){beat.detect(in.mix);}
    }
    
    public void samples(float[] bufferGauche, float[] bufferDroit){
      synchronized(beat){beat.detect(in.mix);}
    }
    
  };
    
 

  public void findNote(){
  
 fft.forward(in.mix); // analyse du tampon mix de l'audioinput
  
  for (int i = 0; i < sampleRate/2; i++){
    // getFreq takes a frequency in hertz, so index i is the amplitude at i Hz.
    max[i] = fft.getFreq(i);
  } // classe les fréquence dans un tableau max
  
    
  maximum = max(max); // trouve la fréquence maximale du tableau max
      
  for (int i = 0; i < max.length; i++){
   // Frequency ends up as the last index holding the peak, in whole hertz. When all amplitudes are
   // equal, as in silence, that is index 22049.
   if (max[i] == maximum){frequency = i;}
  } // si la fréquence du tableau max = à fréquence maximale, cette fréquence devient la note()
  
  
  

  midi = 69f + 12f* log((frequency-6)/440f)/log(2); // calcul de la valeur midi à partir de la fréquence
  n = (int) midi; // midi est un float, on le veut en int

}
public float renvoieCourbe(float valeurIn, float seuil){

 // With 30 and 15 this gives sqrt((27000 - 3375) / 3) ≈ 88.7. When valeurIn < seuil it gives 0.
 // The field Y is also assigned here.
 return Y = (float)Math.sqrt(max(0, (pow(valeurIn,3)-pow(seuil,3))/3));
  
}




public void mouseClicked(){ //quand on fait un clic, affiche le temps écoulé depuis le démarrage
  
  println(millis());
  
}

// Ces méthodes servent à gérer le temps et le rythme du texte




public void timerPremiere(){ // check le temps avant le début des paroles, fausse fonction si on veut

// Lyrics start 18000 ms after launch. Start is reset here so the first line lasts a full delai.
if (millis() > 18000){premiere=true; start = millis();}
}


public void timer(){ //analyse le temps de la chanson afin de calculer précisément pour qu'on puisse faire une synchro entres les paroles
  
  // Lyrics advance every delai = 6900 ms, and only while changeTexte is false. After the last
  // line, nre wraps to 0, keeping it a valid index.
  if (millis() > start+delai && changeTexte==false){

    if (nre < paroles.length-1){
      
      nre++;
      background(0,valeur);
     
      
    }
    
    else {
      
      nre = 0; 
      
    }
    start = millis();
  }
   
  
  
  
  
}

public void stop(){
  // The input and the player are closed before Minim itself is stopped.
  in.close();
  player.close();
  minim.stop();
  super.stop();
  
}
  
  
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "--present", "--window-color=#666666", "--stop-color=#cccccc", "Gysin" };
    PApplet.main(appletArgs);
  }
}
