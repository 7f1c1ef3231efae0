# Stand-in for the Portal schema's upgrade script.
# perl upgrade.pl <"-precheck" or ""> -l LOG -t TMPDIR -oh HOME, with six answers on standard
# input, one a line: continue, schema user, schema password, SYS password, connect string, later
# options. Exits 0 done, 1 already upgraded (a marker in TMPDIR), 13 failed (the log says why).
# Without -precheck it writes 19 "### PHASE n" lines to LOG, with a short pause after each.
use strict;

my $precheck = shift(@ARGV) eq '-precheck';
my %opt = @ARGV;
$| = 1;
my @prompts = ('Continue', 'Schema user', 'Schema password', 'SYS password', 'Connect string',
               'Later options');
my %answer;
for my $prompt (@prompts)
{
  print "$prompt: ";
  my $line = <STDIN>;
  chomp($answer{$prompt} = defined $line ? $line : '');
}
print "\n";
mkdir $opt{'-t'} unless -d $opt{'-t'};
open(my $log, '>', $opt{'-l'}) or die "Cannot write $opt{'-l'}: $!\n";
select((select($log), $| = 1)[0]);

sub finish
{
  my ($status, $msg) = @_;
  print $log "$msg\n";
  print "$msg\n";
  close $log;
  exit $status;
}

my $user = uc $answer{'Schema user'};
print $log "Schema $user, connect string $answer{'Connect string'}, home $opt{'-oh'}\n";
for my $prompt ('Schema user', 'Schema password', 'SYS password', 'Connect string')
{
  finish(13, "Failed: no answer for $prompt") if $answer{$prompt} eq '';
}
my $marker = "$opt{'-t'}/$user.upgraded";
finish(1, "Schema $user is already upgraded") if -e $marker;
finish(0, "Precheck of schema $user passed") if $precheck;
for my $phase (1 .. 19)
{
  print $log "### PHASE $phase of schema $user\n";
  print "### PHASE $phase\n";
  select(undef, undef, undef, 0.4);
}
open(my $done, '>', $marker) or finish(13, "Failed: cannot write $marker: $!");
close $done;
finish(0, "Upgrade of schema $user done");
