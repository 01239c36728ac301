[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8765/remote.mp3
Title1=Gigi Station - Remote Tone
Length1=1
File2=http://127.0.0.1:8765/remote2.mp3
Title2=Gigi Station - Remote Tone Two
Length2=1
Version=2
